/*
 * Offers a track for sharing through a fixed set of installed plain-text send targets. The
 * constructor queries the package manager once and keeps the matching activities in rank order.
 * That same list backs the dialog adapter, so a dialog position maps directly to an index in it.
 * Picking a row asks SocialManager for share text from the backend. Only when that succeeds is an
 * explicit send intent started at the chosen activity; a failure shows its message in a toast.
 */
package com.pelderix.joyride.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderix.data.DataListener;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ShareHelper {

    private Activity context;
    private SocialManager socialManager;
    /**
     * Filled once at construction and never refreshed, so apps installed or removed later are not
     * reflected until a new helper is created.
     */
    private final List<ResolveInfo> shareActivities;
    private PackageManager packageManager;

    public ShareHelper(Activity activity, SocialManager socialManager) {
        this.context = activity;
        this.socialManager = socialManager;
        this.packageManager = activity.getPackageManager();
        this.shareActivities = getShareActivities();
    }

    /**
     * Keeps only activities whose package name contains one of nine substrings, ranked 1 to 9. The
     * TreeMap sorts by rank, and a second match for the same rank replaces the first, so at most
     * nine entries come back.
     */
    private List<ResolveInfo> getShareActivities() {
        // Only known share targets are kept, keyed by their display order
        TreeMap<Integer, ResolveInfo> orderedList = new TreeMap<>();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : infoList) {
            String pkgName = ri.activityInfo.packageName;
            // Because this is an if/else chain, each activity gets at most one rank: the first
            // substring it matches, in this order.
            if (pkgName.contains("facebook.katana")) {
                orderedList.put(1, ri);
            } else if (pkgName.contains("twitter")) {
                orderedList.put(2, ri);
            } else if (pkgName.contains("mms")) {
                orderedList.put(3, ri);
            } else if (pkgName.contains("android.gm")) {
                orderedList.put(4, ri);
            } else if (pkgName.contains("android.email")) {
                orderedList.put(5, ri);
            } else if (pkgName.contains("android.talk")) {
                orderedList.put(6, ri);
            } else if (pkgName.contains("facebook.orca")) {
                orderedList.put(7, ri);
            } else if (pkgName.contains("android.apps.plus")) {
                orderedList.put(8, ri);
            } else if (pkgName.contains("whatsapp")) {
                orderedList.put(9, ri);
            }
        }

        List<ResolveInfo> intentList = new ArrayList<>();
        // A TreeMap's keySet iterates in ascending key order, so the list follows the ranks and
        // gaps are skipped. For example, matches only for ranks 2 and 5 give a two-item list in
        // that order.
        for (Integer rank : orderedList.keySet()) {
            intentList.add(orderedList.get(rank));
        }

        return intentList;
    }

    /**
     * The via value is only logged. The adapter and the click handler both index shareActivities,
     * so the row tapped at position which is the activity used.
     */
    public void showShareDialog(final Track track, String via) {
        Util.log(Log.INFO, getClass(), "show_share_dialog", "via", via);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Share track using:");

        builder.setAdapter(shareAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo ri = shareActivities.get(which);
                shareMedia(ri.loadLabel(packageManager), track, ri);
            }
        });
        builder.show();
    }

    /**
     * The activity's label is forwarded as method to fetchShareUrl. The intent names the exact
     * package and activity, so no chooser appears. Its text and subject come from the "text" and
     * "title" keys of the bundle built in SocialManager.
     */
    private void shareMedia(CharSequence method, Track track, final ResolveInfo ri) {
        socialManager.fetchShareUrl(method, track, new DataListener<Bundle>() {
            @Override
            public void onSuccess(Bundle result) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(
                        ri.activityInfo.packageName, ri.activityInfo.name));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, result.getString("text"));
                intent.putExtra(Intent.EXTRA_SUBJECT, result.getString("title"));

                context.startActivity(intent);
            }

            @Override
            public void onFailure(Throwable error) {
                Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The field is initialized before the constructor body runs, but it reads shareActivities only
     * when the dialog asks for counts or views, by which time the list has been built.
     */
    private final ListAdapter shareAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shareActivities.size();
        }

        @Override
        public Object getItem(int position) {
            return shareActivities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when the list view supplies one and inflates a new row only
            // otherwise.
            if (v == null) {
                v = View.inflate(context, R.layout.item_share, null);
            }

            ResolveInfo ri = shareActivities.get(position);

            ImageView icon = (ImageView) v.findViewById(R.id.share_icon);
            icon.setImageDrawable(ri.loadIcon(packageManager));

            TextView label = (TextView) v.findViewById(R.id.share_label);
            label.setText(ri.loadLabel(packageManager));

            return v;
        }
    };
}
