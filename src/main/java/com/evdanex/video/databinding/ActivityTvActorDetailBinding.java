/*
 * Holds typed references to the views of the activity_tv_actor_detail layout, so callers reach
 * them as fields instead of repeating id lookups. Both inflate overloads inflate that layout and
 * pass its root to bind. bind resolves each required id under the root in a fixed order and builds
 * the object through the private constructor. Every field is final and points into the tree
 * returned by getRoot, so the binding stays valid as long as that tree does. The first absent view
 * stops the lookups and throws, so no partial binding is ever returned.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * TV端演员详情Activity布局
 */
public final class ActivityTvActorDetailBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot; it is the same view that bind received, not a
     * copy.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final NestedScrollView contentScroll;

    @NonNull
    public final ImageView ivActorImage;

    /**
     * Declared as a CardView rather than an ImageView, so ImageView methods are not available on
     * this field directly.
     */
    @NonNull
    public final CardView ivActorPic;

    @NonNull
    public final LinearLayout layoutContent;

    @NonNull
    public final LinearLayout layoutWorks;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView rvActorWorks;

    @NonNull
    public final LinearLayout toolbar;

    @NonNull
    public final TextView tvActorBirtharea;

    @NonNull
    public final TextView tvActorBirthday;

    @NonNull
    public final TextView tvActorBlood;

    @NonNull
    public final TextView tvActorContent;

    @NonNull
    public final TextView tvActorHeight;

    @NonNull
    public final TextView tvActorName;

    @NonNull
    public final TextView tvActorSex;

    @NonNull
    public final TextView tvEmptyWorks;

    @NonNull
    public final TextView tvToolbarTitle;

    /**
     * Private, so instances come only from bind or the inflate overloads that call it; it stores
     * the already-checked views without further validation.
     */
    private ActivityTvActorDetailBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton btnBack, @NonNull NestedScrollView contentScroll,
            @NonNull ImageView ivActorImage, @NonNull CardView ivActorPic,
            @NonNull LinearLayout layoutContent, @NonNull LinearLayout layoutWorks,
            @NonNull ProgressBar progressBar, @NonNull RecyclerView rvActorWorks,
            @NonNull LinearLayout toolbar, @NonNull TextView tvActorBirtharea,
            @NonNull TextView tvActorBirthday, @NonNull TextView tvActorBlood,
            @NonNull TextView tvActorContent, @NonNull TextView tvActorHeight,
            @NonNull TextView tvActorName, @NonNull TextView tvActorSex,
            @NonNull TextView tvEmptyWorks, @NonNull TextView tvToolbarTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.contentScroll = contentScroll;
        this.ivActorImage = ivActorImage;
        this.ivActorPic = ivActorPic;
        this.layoutContent = layoutContent;
        this.layoutWorks = layoutWorks;
        this.progressBar = progressBar;
        this.rvActorWorks = rvActorWorks;
        this.toolbar = toolbar;
        this.tvActorBirtharea = tvActorBirtharea;
        this.tvActorBirthday = tvActorBirthday;
        this.tvActorBlood = tvActorBlood;
        this.tvActorContent = tvActorContent;
        this.tvActorHeight = tvActorHeight;
        this.tvActorName = tvActorName;
        this.tvActorSex = tvActorSex;
        this.tvEmptyWorks = tvEmptyWorks;
        this.tvToolbarTitle = tvToolbarTitle;
    }

    /**
     * Returns the stored root itself, so any change to it is visible through every field, since
     * they all sit inside it.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the root comes back detached and the inflater does not
     * build layout params for it from its layout_ attributes.
     */
    @NonNull
    public static ActivityTvActorDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTvActorDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching: the parent still supplies layout
        // params for the root. Adding the root by hand below keeps root as the layout's own top
        // view rather than the parent that inflate would return with true.
        View root = inflater.inflate(R.layout.activity_tv_actor_detail, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attaching, so a missing id throws only once the root is already
        // inside the parent.
        return bind(root);
    }

    /**
     * Looks up each required id under rootView in the order below and records the id being tried
     * in id. Any failed lookup breaks out of the labeled block, so success returns from inside it,
     * and reaching the code after it always means a lookup failed.
     */
    @NonNull
    public static ActivityTvActorDetailBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        missingId: {
            // Set before each lookup, so that after a break id names exactly the view that was not
            // found; the ids after it are never tried.
            id = R.id.btn_back;
            // findChildViewById returns null when no view with this id exists under the root. Its
            // generic result is cast to the declared type on assignment, so a view of another
            // class carrying this id fails with a ClassCastException instead.
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.content_scroll;
            NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
                break missingId;
            }

            id = R.id.iv_actor_image;
            ImageView ivActorImage = ViewBindings.findChildViewById(rootView, id);
            if (ivActorImage == null) {
                break missingId;
            }

            id = R.id.iv_actor_pic;
            CardView ivActorPic = ViewBindings.findChildViewById(rootView, id);
            if (ivActorPic == null) {
                break missingId;
            }

            id = R.id.layout_content;
            LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
            if (layoutContent == null) {
                break missingId;
            }

            id = R.id.layout_works;
            LinearLayout layoutWorks = ViewBindings.findChildViewById(rootView, id);
            if (layoutWorks == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rv_actor_works;
            RecyclerView rvActorWorks = ViewBindings.findChildViewById(rootView, id);
            if (rvActorWorks == null) {
                break missingId;
            }

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tv_actor_birtharea;
            TextView tvActorBirtharea = ViewBindings.findChildViewById(rootView, id);
            if (tvActorBirtharea == null) {
                break missingId;
            }

            id = R.id.tv_actor_birthday;
            TextView tvActorBirthday = ViewBindings.findChildViewById(rootView, id);
            if (tvActorBirthday == null) {
                break missingId;
            }

            id = R.id.tv_actor_blood;
            TextView tvActorBlood = ViewBindings.findChildViewById(rootView, id);
            if (tvActorBlood == null) {
                break missingId;
            }

            id = R.id.tv_actor_content;
            TextView tvActorContent = ViewBindings.findChildViewById(rootView, id);
            if (tvActorContent == null) {
                break missingId;
            }

            id = R.id.tv_actor_height;
            TextView tvActorHeight = ViewBindings.findChildViewById(rootView, id);
            if (tvActorHeight == null) {
                break missingId;
            }

            id = R.id.tv_actor_name;
            TextView tvActorName = ViewBindings.findChildViewById(rootView, id);
            if (tvActorName == null) {
                break missingId;
            }

            id = R.id.tv_actor_sex;
            TextView tvActorSex = ViewBindings.findChildViewById(rootView, id);
            if (tvActorSex == null) {
                break missingId;
            }

            id = R.id.tv_empty_works;
            TextView tvEmptyWorks = ViewBindings.findChildViewById(rootView, id);
            if (tvEmptyWorks == null) {
                break missingId;
            }

            id = R.id.tv_toolbar_title;
            TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvToolbarTitle == null) {
                break missingId;
            }

            // All nineteen lookups succeeded; the cast requires the layout's root element to be a
            // ConstraintLayout and throws ClassCastException otherwise.
            return new ActivityTvActorDetailBinding((ConstraintLayout) rootView, btnBack,
                    contentScroll, ivActorImage, ivActorPic, layoutContent, layoutWorks,
                    progressBar, rvActorWorks, toolbar, tvActorBirtharea, tvActorBirthday,
                    tvActorBlood, tvActorContent, tvActorHeight, tvActorName, tvActorSex,
                    tvEmptyWorks, tvToolbarTitle);
        }
        // Turns the failed integer id into its full resource name so the message is readable. For
        // example, a missing tv_actor_sex gives a name of the form package:id/tv_actor_sex.
        String missingId = rootView.getResources().getResourceName(id);
        // Surfaces as a NullPointerException from bind and from either inflate overload.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
