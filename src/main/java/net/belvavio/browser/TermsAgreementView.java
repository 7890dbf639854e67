/*
 * Shows the terms-of-use screen as the activity's content and wires its checkbox, agree button and
 * an inline link. The agree button proceeds only while the box is checked: it records acceptance,
 * builds the main UI and shows a message. Part of the checkbox label becomes a clickable,
 * underlined span that opens the terms page in the current language.
 */
package net.belvavio.browser;

import app.ui.Settings;

import app.shared.LocaleUtils;
import app.shared.AppUtils;

import app.browser.compat.WebPageFragment;

import viewbinding.TermsBinding;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;

class TermsAgreementView {
    private final MainActivity activity;
    private final TermsBinding binding;
    private final AppUtils host;

    TermsAgreementView(MainActivity activity, AppUtils host) {
        this.activity = activity;
        this.host = host;
        binding = TermsBinding.inflate(activity.getLayoutInflater());
        // Replaces the activity's whole content with this layout as soon as the object is created.
        activity.setContentView(binding.getRoot());
    }

    public void setupTermsView() {
        // The stored "pageUpdate0" flag pre-checks the box.
        boolean pageUpdate = Settings.getBooleanOr("pageUpdate0", false);
        final CheckBox checkBox = binding.checkBox;

        checkBox.setOnClickListener(view -> checkBox.setChecked(checkBox.isChecked()));

        if (pageUpdate) {
            checkBox.setChecked(true);
        }

        binding.agreeButton.setOnClickListener(view -> {
            if (checkBox.isChecked()) {
                Settings.acceptTerms();
                activity.initUi();
                this.host.showMessage(2131886642);
            }
        });

        Spannable text = Spannable.Factory.getInstance().newSpannable(checkBox.getText());

        final String toHighlight = activity.getString(2131886651).toLowerCase();
        // Both strings are lower-cased so the match ignores case. The index is applied to the
        // original text, which lines up when lower-casing keeps the length.
        final int index = text.toString().toLowerCase().indexOf(toHighlight);

        if (index >= 0) {  // if toHiglight exists in your checkbox text
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    new WebPageFragment(activity,"https://browser.example/terms.html?lng="+ LocaleUtils.locale.getLanguage()).attachView();
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                }
            }, index, index + toHighlight.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // LinkMovementMethod is what passes taps on the text to the ClickableSpan.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        checkBox.setText(text);
    }
}
