/*
 * Shows details of an APK file in a dialog and lets a subclass decide what "open" does. create
 * binds the layout's views and calls load, which sends an ApkFileImageRequest for the file to the
 * shared image loader. When that request finishes with result code 1, its package manager and
 * package info are stored and update fills in the icon, label, package name and version. If
 * constructed with canEnter true, an extra neutral button hides the dialog and calls onEnter. If
 * the icon view is a CustomImageView, its refresh re-runs load.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.image.AppImageLoader;
import com.dorrelor.explorer.image.requests.ApkFileImageRequest;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.views.CustomImageView;
import com.zenvitec.image.ImageLoader;
import com.zenvitec.tools.Tools;

import java.io.File;

public abstract class ApkDialog extends CustomMaterialDialog
{
    /**
     * Subclasses supply the action for the positive "open" button.
     */
    @Override
    public abstract void onAccept();

    /**
     * Runs after the neutral button has hidden the dialog; empty here, so it only matters when a
     * subclass overrides it and passes canEnter true.
     */
    public void onEnter() {

    }

    private ImageView appIconView;
    private TextView appNameHintView;
    private TextView appNameView;
    private TextView appPackageView;
    private TextView appVersionView;
    private File apkFile;
    private ImageLoader imageLoader;
    private PackageInfo packageInfo;
    private PackageManager packageManager;
    /**
     * Read once in onBuild: only when true is the neutral button added.
     */
    private boolean canEnter = false;

    public ApkDialog(Context context, File file) {
        this(context, file, false);
    }

    public ApkDialog(Context context, File file, boolean canEnter)
    {
        super(context, R.layout.apk_dialog);
        this.apkFile = file;
        this.canEnter = canEnter;

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.action_open);

        // The dialog is marked not showable when either the context or the file is null.
        setShowable(context != null && file != null);

        init();
    }

    private void init()
    {
        imageLoader = AppImageLoader.get();
    }

    @Override
    public void onBuild(AlertDialog.Builder builder) {
        // The two-argument constructor passes false, so only callers of the three-argument form
        // get this button.
        if(canEnter) {
            builder.setNeutralButton(getContext().getString(R.string.open), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hides the dialog first, then hands control to onEnter.
                    hide();
                    onEnter();
                }
            });
        }
    }

    @Override
    public void create(View view) {
        setToolbarById(R.id.dialog_toolbar_bar);

        appIconView = (ImageView) findViewById(R.id.apk_dialog_app_image);
        appNameHintView = (TextView) findViewById(R.id.apk_dialog_app_name_hint);
        appNameView = (TextView) findViewById(R.id.apk_dialog_app_name);
        appPackageView = (TextView) findViewById(R.id.apk_dialog_app_package_name);
        appVersionView = (TextView) findViewById(R.id.apk_dialog_app_version_name);

        // Tinting the hint is optional: if the color manager fails, the layout's own color stays.
        try {
            int color = ColorManager.get().getCurrentColor();
            appNameHintView.setTextColor(color);
        }catch (Exception ex)
        {
            //Do nothing
        }

        // load must run after the views are bound, because update writes into those fields and
        // skips any that are still null.
        load();

        try {
            // Only a CustomImageView offers a refresh hook; each refresh re-issues the whole
            // request, so the icon and all texts are set again.
            if(appIconView instanceof CustomImageView)
            {
                ((CustomImageView)appIconView).setOnRefreshRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ApkDialog.this.load();
                    }
                });
            }
        } catch (Exception ex)
        {
            //Do nothing
        }
    }

    private void load()
    {
        // 100 dp in pixels is used as both width and height; if the conversion gives 0 or less,
        // 100 px is used instead.
        int radius = Tools.dpToPx(100);
        if(radius <= 0)
        {
            radius = 100;
        }

        int state = PreviewImageHelper.getState(getContext());
        int cornerRadius = PreviewImageHelper.getCornerRadius(state);

        ApkFileImageRequest request = new ApkFileImageRequest(getContext(), apkFile, radius, radius, false, cornerRadius)
        {
            @Override
            public void onFinish(Bitmap bitmap) {
                // Package data is stored and shown only when the request reports result code 1;
                // otherwise the views keep their layout content.
                if(hasResultCode(1))
                {
                    ApkDialog.this.packageManager = getPackageManager();
                    ApkDialog.this.packageInfo = getPackageInfo();

                    try {
                        ApkDialog.this.update(bitmap);
                    }catch (Exception ex)
                    {
                        //Do nothing
                    }
                }
            }
        };

        // Without a loader, update(null) runs with packageInfo still unset, so the text steps
        // throw and are swallowed and the views stay unchanged.
        if(imageLoader != null)
        {
            imageLoader.request(request);
        }else
        {
            try {
                update(null);
            }catch (Exception ex)
            {
                //Do nothing
            }
        }
    }

    /**
     * A null bitmap keeps the current image. The label is set in its own try, so a failing label
     * does not stop the package and version. The package and version share one try, so a failure
     * on the package name also skips the version.
     */
    private void update(Bitmap bitmap)
    {
        try {
            if(appIconView != null && bitmap != null)
            {
                appIconView.setImageBitmap(bitmap);
            }
        } catch (Exception ex)
        {
            //Donothing;
        }

        try {
            if(appNameView != null) {
                appNameView.setText(packageInfo.applicationInfo.loadLabel(packageManager).toString());
            }
        } catch (Exception ex)
        {
            //Donothing;
        }

        try {
            if(appPackageView != null) {
                appPackageView.setText(packageInfo.applicationInfo.packageName);
            }

            if(appVersionView != null) {
                String versionName = packageInfo.versionName;
                appVersionView.setText(versionName);
            }
        } catch (Exception ex)
        {
            //Donothing;
        }
    }

    public File getApkFile()
    {
        return apkFile;
    }
}
