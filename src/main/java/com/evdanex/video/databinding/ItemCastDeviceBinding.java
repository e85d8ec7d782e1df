/*
 * Binds the cast-device list item, a LinearLayout root with two text views. inflate produces
 * R.layout.item_cast_device and passes it to bind. bind requires both text views by id and
 * otherwise throws with the missing id's resource name.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * ViewBinding for R.layout.item_cast_device
 */
public final class ItemCastDeviceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView tvDeviceIp;
    @NonNull
    public final TextView tvDeviceName;

    /**
     * Only bind calls this, so both text view fields are always non-null.
     */
    private ItemCastDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDeviceIp,
            @NonNull TextView tvDeviceName) {
        this.rootView = rootView;
        this.tvDeviceIp = tvDeviceIp;
        this.tvDeviceName = tvDeviceName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCastDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCastDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater builds layout params from the parent but never attaches the view; attaching
        // is done by addView, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_cast_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCastDeviceBinding bind(@NonNull View rootView) {
        // id is set before each lookup so that, after a break, it names the view that was absent;
        // tv_device_ip is checked first and reported first if both are missing.
        int id;
        missingId: {
            id = R.id.tv_device_ip;
            TextView tvDeviceIp = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceIp == null) {
                break missingId;
            }

            id = R.id.tv_device_name;
            TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceName == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout.
            return new ItemCastDeviceBinding((LinearLayout) rootView, tvDeviceIp, tvDeviceName);
        }
        // Resolves the failed numeric id to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
