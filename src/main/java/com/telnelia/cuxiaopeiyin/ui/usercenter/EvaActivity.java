/*
 * Satisfaction-rating screen: the user picks a star rating and may type a comment, and the submit
 * button sends both through EvaluationApi. EvaActivity_ViewBinding injects the views, and the
 * listeners set up in initViews cache the rating and the comment in string fields, so
 * submitEvaluation reads those fields rather than the views. Submitting needs a rating and a
 * logged-in user; a loading dialog is shown before the request and closed in both one-argument
 * callbacks.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.data.api.EvaluationApi;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class EvaActivity extends BaseActivity {
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_eva_star)
    SimpleRatingBar mEvaStar;
    @BindView(R.id.m_input_et)
    EditText mInputEt;
    @BindView(R.id.m_limit_tv)
    TextView mLimitTv;
    /**
     * Null until the rating bar first reports a change; it holds the float as text, for example
     * 4.0 becomes "4.0".
     */
    String rating;
    String content;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eva;
    }

    @Override
    protected void initViews() {
        applyImmersionView(mRootLl);
        mTitleTv.setText("满意度测评");
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length over 200; for example, 37 characters
                // display "37/200".
                content = mInputEt.getText().toString();
                mLimitTv.setText(content.length()+"/200");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEvaStar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                EvaActivity.this.rating = ""+rating;
            }
        });
    }

    private void submitEvaluation(){
        // The payload joins rating and comment with a pipe; for example, rating "4.0" and comment
        // "good" give "4.0|good".
        new EvaluationApi(this).submit("满意度测评", "满意度", rating + "|" + content, "", "", new ResultCallback() {
            @Override
            public void onFailed(String result) {
                ToastUtils.show(EvaActivity.this,"满意度提交失败!");
                dismissDialog();
            }

            @Override
            public void onSuccess(String result) {
                // The dialog is closed before finish so it is not left attached to a finishing
                // activity.
                dismissDialog();
                ToastUtils.show(EvaActivity.this,"满意度测评已提交!");
                finish();
            }

            @Override
            public void onFailed(String title, String message) {
                // This override adds nothing beyond the interface default, so it neither closes
                // the dialog nor shows the failure toast of the one-argument version.
                ResultCallback.super.onFailed(title, message);
            }
        });
    }

    @OnClick({R.id.m_back_iv, R.id.m_eva_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_eva_tv:
                // The checks run in order, missing rating first and then login state; a logged-out
                // user is sent to PreLoginActivity and nothing is submitted.
                if(StringUtils.isEmpty(rating)){
                    ToastUtils.show(this,"请给满意度打分!");
                    break;
                }
                if(!UserInfo.getInstance().isLoggedIn()){
                    PreLoginActivity.start(this);
                    break;
                }
                showLoadingDialog("提交中...");
                submitEvaluation();
                break;
        }
    }
}
