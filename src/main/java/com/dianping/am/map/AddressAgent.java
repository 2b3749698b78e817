/*
 * Builds a geo view intent for the shop and asks the package manager which activities can handle
 * it. With none, a toast is shown; if the package saved earlier is among them, it opens at once;
 * otherwise a dialog lists them. The checkbox in the dialog's footer, read when an app is picked,
 * decides whether that package is saved. The saved choice lives under one key in a private
 * preferences file.
 */
package com.dianping.am.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.archive.DPObject;

import java.util.List;

/**
 * Hands a shop's position to another map app installed on the device: the one remembered earlier
 * opens at once, otherwise the user picks one (rows map_choice) and may tick to remember it
 * (remember_map_choice).
 */
public class AddressAgent {

    /**
     * Private preferences file that holds the remembered package.
     */
    private static final String PREFS = "address_agent";
    private static final String KEY_MAP_PACKAGE = "map_package";

    public static void launchMap(final Activity activity, DPObject shop) {
        double lat = shop.getDouble("Lat");
        double lng = shop.getDouble("Lng");
        // Puts the position both in the centre and in the query, with the label URI-encoded: lat
        // 31.2, lng 121.4 and name "A B" give "geo:31.2,121.4?q=31.2,121.4(A%20B)".
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + ","
                + lng + "(" + Uri.encode(shop.getString("Name")) + ")"));
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        if (apps.isEmpty()) {
            Toast.makeText(activity, R.string.tip_no_mapAPP, Toast.LENGTH_SHORT).show();
            return;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Null when nothing was saved; equals(null) is false, so then no app matches and the
        // picker is shown.
        String remembered = prefs.getString(KEY_MAP_PACKAGE, null);
        // A saved package that no longer handles the intent is not matched, and the user picks
        // again.
        for (ResolveInfo app : apps) {
            if (app.activityInfo.packageName.equals(remembered)) {
                open(activity, intent, app);
                return;
            }
        }

        ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(activity, R.layout.map_choice, R.id.text1, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows show each app's label and icon, both loaded through the package manager.
                View row = super.getView(position, convertView, parent);
                ResolveInfo app = getItem(position);
                ((TextView) row.findViewById(R.id.text1)).setText(app.loadLabel(pm));
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.loadIcon(pm));
                return row;
            }
        };
        final View footer = activity.getLayoutInflater().inflate(R.layout.remember_map_choice, null);
        new AlertDialog.Builder(activity).setTitle("选择地图").setView(footer)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo app = apps.get(which);
                        // The checkbox is read when an app is picked, so ticking it at any point
                        // before the pick counts.
                        if (((CheckBox) footer.findViewById(R.id.remember_map_choice)).isChecked()) {
                            prefs.edit().putString(KEY_MAP_PACKAGE, app.activityInfo.packageName).commit();
                        }
                        open(activity, intent, app);
                    }
                }).setNegativeButton("取消", null).show();
    }

    private static void open(Activity activity, Intent intent, ResolveInfo app) {
        // Copied so the shared intent stays unaddressed; naming the exact activity opens that app
        // without the system's chooser.
        Intent launch = new Intent(intent);
        launch.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        activity.startActivity(launch);
    }
}
