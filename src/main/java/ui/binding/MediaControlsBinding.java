/*
 * Binds a ConstraintLayout of controls to 23 required child views, each found by numeric resource
 * ID: SeekBars, ImageViews, TextViews, constraint Groups and plain Views. Both inflate overloads
 * create the hierarchy from one layout resource and pass its root to bind. bind checks the
 * children strictly in declaration order and stops at the first one that is missing. A successful
 * bind yields a holder whose final fields give direct typed access to each child. A failed bind
 * throws, and no binding object is created.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import androidx.viewbinding.ViewBindings;

public final class MediaControlsBinding {
    /**
     * Same object as the view passed to bind, cast to ConstraintLayout; it is exposed only through
     * getRoot.
     */
    private final ConstraintLayout root;

    public final View topDivider;

    public final View bottomDivider;

    /**
     * controlsGroup, extraGroup, secondaryGroup and tertiaryGroup are ConstraintLayout Groups,
     * bound like any other child and required for bind to succeed. Setting visibility on a Group
     * applies it to the views the Group references in the layout.
     */
    public final Group controlsGroup;

    /**
     * volumeSeek, progressSeek and balanceSeek are separate SeekBars, and this class attaches no
     * listener to any of them.
     */
    public final SeekBar volumeSeek;

    public final TextView timeLabel;

    public final ImageView playButton;

    public final TextView titleText;

    public final ImageView nextButton;

    public final TextView durationText;

    public final View progressBackground;

    public final ImageView shuffleButton;

    public final SeekBar progressSeek;

    public final View spacer;

    public final Group extraGroup;

    public final TextView subtitleText;

    public final Group secondaryGroup;

    public final View separatorOne;

    public final View separatorTwo;

    public final View separatorThree;

    public final Group tertiaryGroup;

    public final SeekBar balanceSeek;

    public final TextView infoText;

    public final ImageView repeatButton;

    /**
     * Private, so holders are built only by bind after every lookup has succeeded. The arguments
     * are stored without checks because bind has already rejected nulls.
     */
    private MediaControlsBinding(ConstraintLayout root, View topDivider, View bottomDivider, Group controlsGroup, SeekBar volumeSeek, TextView timeLabel, ImageView playButton, TextView titleText, ImageView nextButton, TextView durationText, View progressBackground, ImageView shuffleButton, SeekBar progressSeek, View spacer, Group extraGroup, TextView subtitleText, Group secondaryGroup, View separatorOne, View separatorTwo, View separatorThree, Group tertiaryGroup, SeekBar balanceSeek, TextView infoText, ImageView repeatButton) {
        this.root = root;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.controlsGroup = controlsGroup;
        this.volumeSeek = volumeSeek;
        this.timeLabel = timeLabel;
        this.playButton = playButton;
        this.titleText = titleText;
        this.nextButton = nextButton;
        this.durationText = durationText;
        this.progressBackground = progressBackground;
        this.shuffleButton = shuffleButton;
        this.progressSeek = progressSeek;
        this.spacer = spacer;
        this.extraGroup = extraGroup;
        this.subtitleText = subtitleText;
        this.secondaryGroup = secondaryGroup;
        this.separatorOne = separatorOne;
        this.separatorTwo = separatorTwo;
        this.separatorThree = separatorThree;
        this.tertiaryGroup = tertiaryGroup;
        this.balanceSeek = balanceSeek;
        this.infoText = infoText;
        this.repeatButton = repeatButton;
    }

    /**
     * Looks up each child under view in a fixed order, with one null check per lookup, so the
     * constructor is reached only when all 23 exist. ViewBindings.findChildViewById searches
     * view's children and their descendants, never matches view itself, and returns null if view
     * is not a ViewGroup. Each cast throws ClassCastException if the view found under an ID has an
     * incompatible type. The final cast needs view itself to be a ConstraintLayout.
     */
    public static MediaControlsBinding bind(View view) {
        // id is reassigned just before every lookup, so on failure it still holds the ID that
        // returned null. For example, if every lookup up to nextButton succeeds and the lookup
        // under 2131362317 returns null, control falls out of the nest with id equal to
        // 2131362317.
        int id = 2131361930;
        View topDivider = ViewBindings.findChildViewById(view, 2131361930);
        if (topDivider != null) {
            id = 2131361931;
            View bottomDivider = ViewBindings.findChildViewById(view, 2131361931);
            if (bottomDivider != null) {
                id = 2131361932;
                Group controlsGroup = (Group) ViewBindings.findChildViewById(view, 2131361932);
                if (controlsGroup != null) {
                    id = 2131361933;
                    SeekBar volumeSeek = (SeekBar) ViewBindings.findChildViewById(view, 2131361933);
                    if (volumeSeek != null) {
                        id = 2131361934;
                        TextView timeLabel = (TextView) ViewBindings.findChildViewById(view, 2131361934);
                        if (timeLabel != null) {
                            id = 2131361935;
                            ImageView playButton = (ImageView) ViewBindings.findChildViewById(view, 2131361935);
                            if (playButton != null) {
                                // The IDs are checked in ascending numeric order. That order only
                                // decides which absent child is reported when several are missing.
                                id = 2131362000;
                                TextView titleText = (TextView) ViewBindings.findChildViewById(view, 2131362000);
                                if (titleText != null) {
                                    id = 2131362156;
                                    ImageView nextButton = (ImageView) ViewBindings.findChildViewById(view, 2131362156);
                                    if (nextButton != null) {
                                        id = 2131362317;
                                        TextView durationText = (TextView) ViewBindings.findChildViewById(view, 2131362317);
                                        if (durationText != null) {
                                            id = 2131362348;
                                            View progressBackground = ViewBindings.findChildViewById(view, 2131362348);
                                            if (progressBackground != null) {
                                                id = 2131362363;
                                                ImageView shuffleButton = (ImageView) ViewBindings.findChildViewById(view, 2131362363);
                                                if (shuffleButton != null) {
                                                    id = 2131362387;
                                                    SeekBar progressSeek = (SeekBar) ViewBindings.findChildViewById(view, 2131362387);
                                                    if (progressSeek != null) {
                                                        id = 2131362590;
                                                        View spacer = ViewBindings.findChildViewById(view, 2131362590);
                                                        if (spacer != null) {
                                                            id = 2131362591;
                                                            Group extraGroup = (Group) ViewBindings.findChildViewById(view, 2131362591);
                                                            if (extraGroup != null) {
                                                                id = 2131362599;
                                                                TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, 2131362599);
                                                                if (subtitleText != null) {
                                                                    id = 2131362604;
                                                                    Group secondaryGroup = (Group) ViewBindings.findChildViewById(view, 2131362604);
                                                                    if (secondaryGroup != null) {
                                                                        id = 2131362637;
                                                                        View separatorOne = ViewBindings.findChildViewById(view, 2131362637);
                                                                        if (separatorOne != null) {
                                                                            id = 2131362649;
                                                                            View separatorTwo = ViewBindings.findChildViewById(view, 2131362649);
                                                                            if (separatorTwo != null) {
                                                                                id = 2131362650;
                                                                                View separatorThree = ViewBindings.findChildViewById(view, 2131362650);
                                                                                if (separatorThree != null) {
                                                                                    id = 2131362651;
                                                                                    Group tertiaryGroup = (Group) ViewBindings.findChildViewById(view, 2131362651);
                                                                                    if (tertiaryGroup != null) {
                                                                                        id = 2131362652;
                                                                                        SeekBar balanceSeek = (SeekBar) ViewBindings.findChildViewById(view, 2131362652);
                                                                                        if (balanceSeek != null) {
                                                                                            id = 2131362653;
                                                                                            TextView infoText = (TextView) ViewBindings.findChildViewById(view, 2131362653);
                                                                                            if (infoText != null) {
                                                                                                id = 2131362664;
                                                                                                ImageView repeatButton = (ImageView) ViewBindings.findChildViewById(view, 2131362664);
                                                                                                if (repeatButton != null) {
                                                                                                    // Every local is non-null at this point. The root is
                                                                                                    // cast rather than looked up because it is the bound
                                                                                                    // view itself.
                                                                                                    return new MediaControlsBinding((ConstraintLayout) view, topDivider, bottomDivider, controlsGroup, volumeSeek, timeLabel, playButton, titleText, nextButton, durationText, progressBackground, shuffleButton, progressSeek, spacer, extraGroup, subtitleText, secondaryGroup, separatorOne, separatorTwo, separatorThree, tertiaryGroup, balanceSeek, infoText, repeatButton);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some lookup returned null. getResourceName turns the numeric ID into
        // its package:type/name form so the message names the missing child.
        String missingId = view.getResources().getResourceName(id);
        // A view from a different layout therefore produces this exception rather than a holder
        // with null fields.
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }

    /**
     * Convenience overload with no parent. Without a parent, LayoutInflater builds no LayoutParams
     * for the root, so layout_ attributes on the root element are not applied.
     */
    public static MediaControlsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is passed to inflate with attachToRoot false, so the root gets LayoutParams generated
     * from parent but stays detached. addView runs only when attach is true, which requires a
     * non-null parent. bind runs after that, so it sees the same hierarchy either way.
     */
    public static MediaControlsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558573, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Returns the same ConstraintLayout that bind received.
     */
    public ConstraintLayout getRoot() {
        return root;
    }
}
