/*
 * Lets a user report a problem with one shop. The shop and its data arrive in a Bundle. report()
 * shows a menu of four problem types. Closed, duplicate and location reports end in sendReport,
 * which posts a feedback request through the host activity's mapi service. A progress dialog shows
 * while the request runs. The info-change choice and reportOthers open other screens instead.
 * Picking a new location leaves through startActivityForResult, and the host must pass results on
 * to onActivityResult to finish that report.
 */
package com.dianping.error.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.am.R;
import com.dianping.app.Environment;
import com.dianping.app.NovaActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.Utils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Only one request is tracked at a time, in the request field. Its callbacks and abortRequest
 * clear it, and every cast of mContext needs the context to be a NovaActivity.
 */
public class ShopErrorReportHelper implements MApiRequestHandler {

    private Context mContext;
    /**
     * Stays 0 when the bundle has no shop. That 0 is then sent as shopid.
     */
    private int mShopId = 0;
    private DPObject mShop;
    /**
     * Filled from getDouble with a default of 0, so after construction these hold a boxed 0.0
     * rather than null when the keys are missing.
     */
    private Double mLat;
    private Double mLng;
    private String callid;
    private boolean isDestory;
    private MApiRequest request;
    private ProgressDialog progress;
    
    private String GACategory;
    private String GAAction;
    /**
     * Request code for the map picker, checked again in onActivityResult to spot its result.
     */
    private static final int REPORT_HELPER_REQUEST_SELECT_GPS = 20438;
    /**
     * Set when the location choice is taken and reset by report(). Nothing in this class reads it.
     */
    boolean reportLocation;
	private Fragment mFragment;

    public ShopErrorReportHelper(Context context, Fragment fragment, Bundle bundle) {
        mContext = context;
        mShop = bundle.getParcelable("shop");
        mLat = bundle.getDouble("lat", 0);
        mLng = bundle.getDouble("lng", 0);
        GACategory = bundle.getString("gacategory");
        GAAction = bundle.getString("gaaction");
        mFragment = fragment;
        if(mShop != null)
            mShopId = mShop.getInt("ID");
    }

    public ShopErrorReportHelper(Context context, Bundle bundle) {
    	this(context, null, bundle);
    }

    /**
     * Shared no-op listener. The button still closes its dialog because AlertDialog dismisses on
     * any button click.
     */
    final DialogInterface.OnClickListener NEGATIVE = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Does nothing without a shop. Every report path reads mShop.
     */
    public void report() {
        if(mShop == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("报错类型");
        final String[] choices = { "商户已关", "地图位置错误", "商户信息错误", "商户重复" };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((NovaActivity)mContext).statisticsEvent(GACategory,GAAction,choices[which],0);
                // The switch cases follow the index order of the choices array. Reordering that
                // array without the cases would route choices to the wrong action.
                switch (which) {
                case 0: // 商户已关
                    reportClosed();
                    break;
                case 1: // 地图位置错误
                    reportLocation();
                    break;
                case 2: // 商户信息错误
                    reportChanged();
                    break;
                case 3: // 商户重复
                    reportDuplicate();
                    break;
                }
            }

        };
        builder.setItems(choices, listener);
        builder.setNegativeButton("取消", NEGATIVE);
        builder.show();
        // Runs right after the menu is shown, so an earlier submission still in flight is
        // cancelled. Its progress dialog is dismissed before a new report can start.
        abortRequest();
        reportLocation = false;
    }

    public void reportClosed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("确认该商户已经关闭？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Flag 1 marks a closed shop. Coordinates are not meaningful here, so zeros are
                // sent.
                sendReport(1, 0.0, 0.0);
            }
        });
        builder.setNegativeButton("取消", NEGATIVE);
        builder.show();
    }
    
    public void reportLocation() {
    	reportLocation = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle("提示");
    	builder.setMessage("是否标注新的商户位置？");
    	builder.setPositiveButton("标注", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int i) {
    			chooseLocation();
    		}
    	});
    	builder.setNegativeButton("不标注", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int i) {
    			// Flag 2 with 0, 0 means a wrong location without a proposed position.
    			// onActivityResult sends flag 2 with the picked coordinates instead.
    			sendReport(2, 0, 0);
    		}
    	});
    	builder.show();
    }

    /**
     * The shop's current Lat and Lng are passed as the picker's starting point. The result comes
     * back with the same request code to the fragment if one was given, else to the activity.
     */
    public void chooseLocation() {
        Intent selMap = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dpam://customlocationforreporterrormapbar"));
        selMap.putExtra("shop", mShop);
        selMap.putExtra("lastlat", mShop.getDouble("Lat"));
        selMap.putExtra("lastlng", mShop.getDouble("Lng"));
        selMap.putExtra("enableSelect", true);
        selMap.putExtra("name", Utils.getShopFullName(mShop));
        if (mFragment != null) {
        	mFragment.startActivityForResult(selMap, REPORT_HELPER_REQUEST_SELECT_GPS);
        } else {
        	((NovaActivity) mContext).startActivityForResult(selMap, REPORT_HELPER_REQUEST_SELECT_GPS);
        }
    }

    /**
     * Unlike the other choices, this sends nothing itself. It hands the shop and the user's own
     * coordinates to the add-shop screen.
     */
    public void reportChanged() {
        Intent shopEditIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://addshop"));
        shopEditIntent.putExtra("shop", mShop);
        shopEditIntent.putExtra("lat", mLat);
        shopEditIntent.putExtra("lng", mLng);

        mContext.startActivity(shopEditIntent);
    }

    public void reportDuplicate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("确认该商户重复？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                sendReport(5, 0.0, 0.0);
            }
        });
        builder.setNegativeButton("取消", NEGATIVE);
        builder.show();
    }

    /**
     * Not reachable from the report() menu. Example name: Name "Cafe" with BranchName "East" gives
     * "Cafe(East)", and an empty or null branch gives just "Cafe".
     */
    public void reportOthers() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://feedback"));
        i.putExtra("shopId", mShopId);

        String shopName = mShop.getString("Name");
        String branchName = mShop.getString("BranchName");
        String fullName = shopName
        + (branchName == null || branchName.length() == 0 ? "" : "(" + branchName + ")");
        i.putExtra("name", fullName);

        mContext.startActivity(i);
    }

    private void sendReport(int flag, double lat, double lng) {
    	((NovaActivity)mContext).statisticsEvent(GACategory,GAAction+"_info_submit","",0);
    	// flag and shopid go both in the query string and in the post body below.
    	String url = "https://yp.api.example/addshopfeedback.yp?flag=" + flag + "&shopid=" + mShopId;
        // The list alternates key and value, for example flag, 5, shopid, 42. It is flattened into
        // the array mapiPost takes, so every key must be followed by its value.
        ArrayList<String> params = new ArrayList<String>();
        params.add("flag");
        params.add(String.valueOf(flag));
        params.add("shopid");
        params.add(String.valueOf(mShopId));
        AccountService accountService = ((NovaActivity)mContext).accountService();
        DPObject profile = accountService.profile();
        String email = (null == profile) ? null : profile.getString("Email");
        params.add("email");
        params.add(TextUtils.isEmpty(email) ? Environment.imei() : email); // 如果没有登陆过
                                                                           // email直接用imei
        if(!TextUtils.isEmpty(accountService.token())){
            params.add("token");
            params.add(accountService.token());
        }
        params.add("lat");
        params.add(String.valueOf(lat));
        params.add("lng");
        params.add(String.valueOf(lng));
        params.add("callid");
        // Made once per helper and reused, so every report sent by the same helper carries the
        // same callid.
        if (callid == null)
            callid = UUID.randomUUID().toString();
        params.add(callid);
        
        // The msg is null, so the progress dialog falls back to its default submitting text.
        MApiRequest req = BasicMApiRequest.mapiPost(url, params.toArray(new String[params.size()]));

        sendRequest(req, null);
    }

    /**
     * Only acts while a request is pending. Clearing the field stops a later abort or cancel from
     * aborting it twice.
     */
    public void abortRequest() {
        if(request != null){
            ((NovaActivity)mContext).mapiService().abort(request, this, true);
            request = null;
            dismissProgressDialog();
        }
    }

    private void dismissProgressDialog() {
        if (!isDestory && progress != null)
            progress.dismiss();
    }

    /**
     * The dialog is built once and reused. Its message is set only on first creation, so a
     * different msg in a later call is not shown.
     */
    private void showProgressDialog(String msg) {
        if (!isDestory) {
            if (progress == null) {
                progress = new ProgressDialog(mContext);
                progress.setMessage(TextUtils.isEmpty(msg) ? "正在提交.." : msg);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling with back or outside touch closes the dialog. This aborts the
                        // pending request so no result dialog or toast follows.
                        if (request != null){
                            ((NovaActivity)mContext).mapiService().abort(request, ShopErrorReportHelper.this, true);
                            request = null;
                        }
                    }
                });
            }
            progress.show();
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int currentSize, int totalSize) {

    }

    /**
     * Shows the same fixed tip for any finished request, whatever the response holds.
     */
    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        request = null;
        dismissProgressDialog();
        new AlertDialog.Builder(mContext).setMessage(R.string.tip_feedback_checkin)
                .setNegativeButton("确定", NEGATIVE).show();
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Joins title and content as "title - content". If a message object exists but both parts
        // are null, a generic error text is used. With no message object at all, no toast is
        // shown.
        if(resp.message() != null){
            StringBuilder sb = new StringBuilder();
            if(resp.message().title() != null)
                sb.append(resp.message().title());
            if(resp.message().content() != null){
                if(sb.length() > 0) sb.append(" - ");
                sb.append(resp.message().content());
            }
            if (sb.length() == 0)
                sb.append("发生未知错误");
            Toast.makeText(mContext, sb.toString(), Toast.LENGTH_LONG).show();
        }
        request = null;
        dismissProgressDialog();
    }

    public void sendRequest(MApiRequest req, String msg) {
        // Stored before exec, so abortRequest and the cancel listener can find the request while
        // it runs.
        this.request = req;
        ((NovaActivity)mContext).mapiService().exec(req, this);
        showProgressDialog(msg);
    }

	/**
	 * Must be called by the host fragment or activity. Other request codes and non-OK results are
	 * ignored. Missing extras default to 0.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REPORT_HELPER_REQUEST_SELECT_GPS) {
			if (resultCode == Activity.RESULT_OK) {
				double lat = data.getDoubleExtra("lat", 0);
				double lng = data.getDoubleExtra("lng", 0);
				sendReport(2, lat, lng);
			}
		}
	}
}
