/*
 * Shows a long toast with a service message in a custom layout, only while L's debug flag is on;
 * otherwise calls do nothing.
 */
package com.sankuai.ijetty.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sankuai.ijetty.R;

/**
 * 用于在桌面上显示服务相关的信息
 */
public class IJettyToast {

    public static void showServiceToast(Context context, int messageId) {
        if (!L.isDebug()) {
            return;
        }

        showToast(context, messageId, Toast.LENGTH_LONG);
    }

    private static void showToast(Context context, int messageId, int duration) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The view is inflated with no parent because the toast owns it. The layout must contain a
        // TextView with id message, which is filled from the string resource id.
        View customizeView = layoutInflater.inflate(R.layout.service_toast, null);
        TextView messageTextView = (TextView) customizeView.findViewById(R.id.message);
        messageTextView.setText(messageId);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(customizeView);
        toast.show();
    }
}
