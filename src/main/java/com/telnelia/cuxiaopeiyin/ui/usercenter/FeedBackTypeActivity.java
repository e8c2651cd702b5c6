/*
 * Feedback screen: the user picks a feedback type, writes the text (up to 200 characters) and may
 * add up to three pictures. Submit refuses an empty text, then needs a login, and sends the type,
 * text and picture list through EvaluationApi as advice. Pictures come from the system picker and
 * are sent by their content URIs.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextBean;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.data.api.EvaluationApi;
import com.telnelia.cuxiaopeiyin.ui.adapter.FeedbackOptionAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.PicAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedBackTypeActivity extends BaseActivity {

    /**
     * Request code that matches a picker result in onActivityResult to the request made in
     * onAddPicClick.
     */
    private static final int REQUEST_PICK_PIC = 1088;
    /**
     * Checked both before the picker opens and again when its result arrives.
     */
    private static final int MAX_PICS = 3;
    /**
     * Order matters: selectedType indexes this array both for the check icons and for the type
     * label sent on submit.
     */
    private static final String[] TYPES = {"功能建议", "配音问题", "支付问题", "其他问题"};

    LinearLayout mRootLl;
    TextView mTitleTv;
    EditText mInputEt;
    TextView mLimitTv;

    private FeedbackOptionAdapter typeAdapter;
    /**
     * Rebuilt in full by refreshTypes on every change of selection, then handed to typeAdapter.
     */
    private final List<TextBean> types = new ArrayList<>();
    /**
     * Index into TYPES; the first type is chosen until the user picks another.
     */
    private int selectedType;

    private PicAdapter picAdapter;
    /**
     * Holds the URI strings of the chosen pictures in the order they were added; it is given to
     * PicAdapter, and each change here is followed by notifyDataSetChanged.
     */
    private final List<String> pics = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback_type;
    }

    @Override
    protected void initViews() {
        mRootLl = findViewById(R.id.m_root_ll);
        mTitleTv = findViewById(R.id.m_title_tv);
        mInputEt = findViewById(R.id.m_input_et);
        mLimitTv = findViewById(R.id.m_limit_tv);
        applyImmersionView(mRootLl);
        mTitleTv.setText("意见反馈");

        GridView typeGv = findViewById(R.id.m_type_gv);
        typeAdapter = new FeedbackOptionAdapter(this);
        // Must run after typeAdapter is created, because refreshTypes hands the list to it.
        refreshTypes();
        typeGv.setAdapter(typeAdapter);
        typeGv.setOnItemClickListener((parent, view, position, id) -> {
            // The grid position maps straight to the TYPES index, since refreshTypes adds the
            // items in that order.
            selectedType = position;
            refreshTypes();
        });

        GridView picGv = findViewById(R.id.m_pic_gv);
        picAdapter = new PicAdapter(this);
        picAdapter.setPics(pics);
        // The close icon of a picture removes it.
        picAdapter.setListener(position -> {
            // remove(int) removes by index, so position 1 drops the second picture.
            pics.remove(position);
            picAdapter.notifyDataSetChanged();
        });
        picGv.setAdapter(picAdapter);

        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the untrimmed text as it is typed, so "  ab" shows 4/200, while the
                // submit check counts the trimmed text.
                mLimitTv.setText(s.length() + "/200");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.m_back_iv).setOnClickListener(v -> finish());
        findViewById(R.id.m_add_pic_iv).setOnClickListener(this::onAddPicClick);
        findViewById(R.id.m_submit_tv).setOnClickListener(this::onSubmitClick);
    }

    /**
     * The chosen type shows the checked icon, the others the unchecked one.
     */
    private void refreshTypes() {
        types.clear();
        for (int i = 0; i < TYPES.length; i++) {
            types.add(new TextBean(TYPES[i], i == selectedType ? R.mipmap.icon_choice : R.mipmap.icon_unchoice));
        }
        typeAdapter.setItems(types);
        typeAdapter.notifyDataSetChanged();
    }

    private void onAddPicClick(View view) {
        // With three pictures already chosen, the picker is not opened.
        if (pics.size() >= MAX_PICS) {
            ToastUtils.show(this, "最多添加" + MAX_PICS + "张图片");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a different request code or a result with no intent leaves the list
        // unchanged.
        if (requestCode != REQUEST_PICK_PIC || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        // Only the single URI from getData is read per result; a result without one adds nothing.
        if (uri != null && pics.size() < MAX_PICS) {
            // Stored as the URI's string form, which is what submit joins and sends.
            pics.add(uri.toString());
            picAdapter.notifyDataSetChanged();
        }
    }

    private void onSubmitClick(View view) {
        // Surrounding whitespace is removed before the checks, so the 200-character limit applies
        // to the trimmed text.
        String content = mInputEt.getText().toString().trim();
        // The text is checked first; an empty or blank text is never sent.
        if (StringUtils.isEmpty(content)) {
            ToastUtils.show(this, "请输入反馈内容!");
            return;
        }
        // For example, 201 characters after trimming stop here with a toast, and nothing is sent.
        if (content.length() > 200) {
            ToastUtils.show(this, "反馈内容不能超过200字");
            return;
        }
        // Login is asked for only after the text passes its checks; a signed-out user is sent to
        // PreLoginActivity and nothing is submitted.
        if (!UserInfo.getInstance().isLoggedIn()) {
            PreLoginActivity.start(this);
            return;
        }
        showLoadingDialog("提交中...");
        // Sends a fixed category, the chosen type label, the text, an empty string and the picture
        // URIs joined by ";". Two pictures give "uri1;uri2", and no pictures give "".
        new EvaluationApi(this).submit("意见反馈", TYPES[selectedType], content, "", TextUtils.join(";", pics), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The dialog is dismissed on both outcomes, but only success closes the screen, so
                // a failed submit keeps the text and pictures for another try.
                dismissDialog();
                ToastUtils.show(FeedBackTypeActivity.this, "反馈已提交，感谢您的建议!");
                finish();
            }

            @Override
            public void onFailed(String msg) {
                dismissDialog();
                ToastUtils.show(FeedBackTypeActivity.this, "反馈提交失败!");
            }
        });
    }
}
