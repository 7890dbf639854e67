package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import app.ui.Settings;
import net.belvavio.browser.R;
import net.belvavio.browser.ResultLauncher;

/**
 * Dialog asking for one name: a name field with an extension label (guide_line) on the right
 * column, in a ConstraintLayout that subclasses may add views to. The content is built by create()
 * before the first show; confirming (button or Enter) hands the trimmed name to the listener, and
 * the dialog stays open while the name is empty.
 */
public class InputDialog extends InputItemView {
    private Binding binding;
    private ValueCallback<String> inputListener;

    /** The views of the dialog's content. */
    public static class Binding {
        public final ConstraintLayout container;
        public final EditText editName;
        public final TextView textExt;

        Binding(ConstraintLayout container, EditText editName, TextView textExt) {
            this.container = container;
            this.editName = editName;
            this.textExt = textExt;
        }
    }

    public InputDialog(Context context, ResultLauncher<Intent, ActivityResult> launcher) {
        super(context, "");
    }

    public void create() {
        Context ctx = getContext();
        ConstraintLayout container = new ConstraintLayout(ctx);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The right column (extension label and whatever subclasses put under it) starts here.
        Guideline column = new Guideline(ctx);
        column.setId(android.view.View.generateViewId());
        ConstraintLayout.LayoutParams columnParams = new ConstraintLayout.LayoutParams(-2, -2);
        columnParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
        columnParams.guidePercent = 0.62f;
        container.addView(column, columnParams);

        TextView textExt = new TextView(ctx);
        textExt.setId(R.id.guide_line);
        textExt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        ConstraintLayout.LayoutParams extParams = new ConstraintLayout.LayoutParams(-2, -2);
        extParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        extParams.startToStart = column.getId();
        container.addView(textExt, extParams);

        EditText editName = createInputField(6, 255);
        ConstraintLayout.LayoutParams nameParams = new ConstraintLayout.LayoutParams(0, Settings.dpToPx(40));
        nameParams.topToBottom = R.id.guide_line;
        nameParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        nameParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        nameParams.topMargin = Settings.dpToPx(6);
        container.addView(editName, nameParams);
        setupEnterAction(editName);

        binding = new Binding(container, editName, textExt);
        setCustomView(container);
        setClickListeners(v -> {
            String name = editName.getText().toString().trim();
            if (!name.isEmpty()) dismiss();
            if (inputListener != null) inputListener.onReceiveValue(name);
        }, v -> dismiss());
    }

    public Binding getBinding() {
        return binding;
    }

    public Context getContext() {
        return getActivity();
    }

    /** Ends the name field where the view with the given id begins. */
    public void setInputEndTo(int id) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.editName.getLayoutParams();
        params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.endToStart = id;
        params.setMarginEnd(Settings.dpToPx(6));
        binding.editName.setLayoutParams(params);
    }

    public void setTitle(int resId) {
        setTitle(getString2(resId));
    }

    @Override
    public void show() {
        if (binding == null) create();
        super.show();
    }

    /** A non-null name replaces the field's text; the listener gets the confirmed name. */
    public void setOnInputListener(String name, ValueCallback<String> listener) {
        if (name != null) binding.editName.setText(name);
        inputListener = listener;
    }
}
