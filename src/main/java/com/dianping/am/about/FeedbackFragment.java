/*
 * Collects feedback text and a contact email, validates them, and posts them with device, session
 * and location details through the mapi service. Submission comes from a single action-bar item.
 * mRequst holds the current request, which is aborted before each new submit and on dialog cancel
 * or destroy. A finished request shows a thank-you dialog that closes the activity; a failed one
 * shows the server message or a generic error.
 */
package com.dianping.am.about;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.app.AMFragment;
import com.dianping.am.util.Utils;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;

import java.util.ArrayList;

public class FeedbackFragment extends AMFragment implements MApiRequestHandler {

    private EditText mContent;
    private EditText mEmail;
    private MApiRequest mRequst;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.tip_feedback));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContainer = inflater.inflate(R.layout.fragment_feedback, container, false);
        mContent = (EditText) mContainer.findViewById(R.id.content);
        mEmail = (EditText) mContainer.findViewById(R.id.email);
        // Prefilled with the last email that passed checkInput.
        mEmail.setText(preferences().getString("default_email", ""));
        return mContainer;
    }
    
    @Override
    public void onDestroy() {
        if (mRequst != null) {
            mapiService().abort(mRequst, this, true);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(getString(R.string.tip_menu_submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by its title because onCreateOptionsMenu adds it without an id.
        if (getString(R.string.tip_menu_submit).equals(item.getTitle())) {
            if (checkInput()) {
                submit();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    private boolean checkInput() {
        // Checks in order that the content is non-empty, the email is non-empty and the email
        // format is valid, toasting only the first failure. Passing input stores the trimmed email
        // for next time before returning true.
        if (TextUtils.isEmpty(mContent.getText().toString().trim())) {
            Toast.makeText(getActivity(), getString(R.string.tip_content_noempty), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mEmail.getText().toString().trim())) {
            Toast.makeText(getActivity(), getString(R.string.tip_suggest_email_input), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isEmailValidate(mEmail.getText().toString().trim())) {
            Toast.makeText(getActivity(), getString(R.string.tip_feedback_check_mail), Toast.LENGTH_SHORT).show();
        } else {
            preferences().edit().putString("default_email", mEmail.getText().toString().trim()).commit();
            return true;
        }
        return false;
    }

    private void submit() {
        if (mRequst != null) {
            mapiService().abort(mRequst, this, true);
        }
        // Params alternate key then value flattened into one array, for example email, the
        // address, content, the text, then lat and lng when known.
        ArrayList<String> params = new ArrayList<String>();
        params.add("email");
        params.add(mEmail.getText().toString().trim());
        params.add("content");
        StringBuilder sb = new StringBuilder(mContent.getText().toString().trim());
        // Device and session ids are appended to the content text itself, each only when
        // non-empty.
        if (!TextUtils.isEmpty(Environment.deviceId())) {
            sb.append(" Device=").append(Environment.deviceId()).append("; ");
        }

        if (!TextUtils.isEmpty(Environment.sessionId())) {
            sb.append(" Session=").append(Environment.sessionId()).append("; ");
        }
        params.add(sb.toString());
        DPObject location = locationService().location();
        // Coordinates are sent only when a location is known, using its OffsetLat and OffsetLng
        // values.
        if (location != null) {
            params.add("lat");
            params.add(String.valueOf(location.getDouble("OffsetLat")));
            params.add("lng");
            params.add(String.valueOf(location.getDouble("OffsetLng")));
        }
        mRequst = BasicMApiRequest.mapiPost("http://yp.api.shopguide.example/addfeedback.yp?", params.toArray(new String[0]));
        mapiService().exec(mRequst, this);
        // Cancelling this dialog aborts the request through onProgressDialogCancel.
        showProgressDialog(getString(R.string.promp_submit_now));
        statisticsEvent("about", "about_feedback", "", 0);
    }

    @Override
    protected void onProgressDialogCancel() {
        if (mRequst != null) {
            mapiService().abort(mRequst, this, true);
        }
    }

    @Override
    public void onRequestStart(MApiRequest request) {
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        // Any finished response is treated as success; its body is not read.
        dismissDialog();
        String thanks = getString(R.string.prompt_feedback_submit);
        
        showDialog(getString(R.string.tip_prompt), thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the thanks dialog closes the host activity.
                getActivity().finish();
            }
        });
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        dismissDialog();
        // Falls back to the generic error text when the response carries no message.
        Toast.makeText(getActivity(),
                response.message() == null ? getString(R.string.prompt_request_error) : response.message().content(),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestProgress(MApiRequest request, int count, int total) {
    }
}
