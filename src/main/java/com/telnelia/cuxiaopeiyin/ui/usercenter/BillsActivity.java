/*
 * Shows the logged-in user's bill history in a list and lets the user request an invoice for some
 * of those bills. initData captures a signature for the current user and asks BillsApi to
 * load bills. The result comes back through onBillsLoaded or onBillsFailed, which only post messages to
 * the handler, so the list is updated on the main thread. Tapping an eligible row opens a bottom
 * dialog with enterprise and personal forms, whose input is checked and sent through InvoiceApi.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.api.auth.InvoiceApi;
import com.telnelia.cuxiaopeiyin.api.auth.BillsApi;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.ui.adapter.BillsAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.HistoryUtils;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BillsActivity extends BaseActivity implements BillsApi.Callback {

	@BindView(R.id.m_root_ll)
	LinearLayout mRootLl;

	@BindView(R.id.m_title_tv)
	TextView mTitleTv;

	@BindView(R.id.m_bills_lv)
	ListView mBillsLv;

	@BindView(R.id.m_empty_ll)
	LinearLayout mEmptyLl;

	@BindView(R.id.m_loading_ll)
	RelativeLayout mLoadingLl;

	/**
	 * Signature taken when loading starts. Loaded bills are shown only if a fresh signature still
	 * equals it.
	 */
	private String userId;

	/**
	 * The apply button fills these fields. invoiceType is reset to the enterprise type in
	 * showInvoiceDialog, matching the form each new dialog shows first.
	 */
	String content;
	String title;
	String invoiceType = "企业单位";
	String phone, email, taxNo, enterpriseName, enterprisePhone, enterpriseAddress, bankName, bankAccount;
	String personNum, personName, personCardNo, personEmail;

	BillsAdapter adapter;
	/**
	 * Holds the rows for both the adapter and the item-click lookup, so a list position indexes
	 * this list directly. Loaded rows are appended and the list is never cleared.
	 */
	List<Bills.HistoryBean> historyList = new ArrayList<>();

	@OnItemClick(R.id.m_bills_lv)
	public void OnItemClick(int position) {
		// Only bills whose type code is 3, 4, 12, 13 or 14 open the invoice dialog. Taps on other
		// rows do nothing.
		Bills.HistoryBean historyBean = historyList.get(position);
		String type = historyBean.getType();
		if ("3".equals(type) || "4".equals(type) || "12".equals(type) || "13".equals(type) || "14".equals(type)) {
			showInvoiceDialog(BillsActivity.this, historyBean);
		}
	}

	/**
	 * Message codes: 1 carries a Bills object in obj, and 2 means loading failed. Both 2 and 3
	 * only hide the loading view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// bills loaded
				case 1:
					// A null view means the views are unbound, so the message is dropped without
					// touching them.
					if (mLoadingLl != null) {
						mLoadingLl.setVisibility(View.GONE);
					} else {
						return;
					}
					if (isFinishing() || isDestroyed()) {
						return;
					}
					// Recomputes the signature at delivery time. If the login changed while the
					// request was running, the values differ and the result is discarded rather
					// than shown under another account.
					String userSignature = RequestSigner.buildSignature(BillsActivity.this);
					if (userSignature.equals(userId)) {
						Bills data = (Bills) msg.obj;
						// The converted rows are appended, and then the adapter is given that same
						// list and notified.
						historyList.addAll(HistoryUtils.convert(data.getHistory()));
						adapter.setData(historyList);
						adapter.notifyDataSetChanged();
					}
					break;

				case 2:
					mLoadingLl.setVisibility(View.GONE);
					break;
				case 3:
					mLoadingLl.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	@OnClick(R.id.m_back_iv)
	public void onViewClicked() {
		finish();
	}

	/**
	 * Created only when the user is logged in, so it stays null otherwise.
	 */
	BillsApi billsApi;

	@Override
	protected void initViews() {
		mTitleTv.setText("账单记录");
		CommonUtils.applyStatusBar(this, mRootLl);
		adapter = new BillsAdapter(this);
		mBillsLv.setAdapter(adapter);
		// The empty layout shows whenever the adapter has no rows. This covers logged-out users
		// and empty histories.
		mBillsLv.setEmptyView(mEmptyLl);
		if (UserInfo.getInstance(BillsActivity.this).isLoggedIn()) {
			userId = RequestSigner.buildSignature(this);
			billsApi = new BillsApi(BillsActivity.this);
			billsApi.loadBills(this);
		} else {
			// No request is made here, so the loading view is hidden at once.
			mLoadingLl.setVisibility(View.GONE);
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_bills;
	}

	/**
	 * Builds a cancelable bottom-sheet dialog for one bill. Every view is looked up through the
	 * builder and wired before show is called.
	 */
	private void showInvoiceDialog(Activity activity, Bills.HistoryBean historyBean) {
		invoiceType = "企业单位";
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder<>(activity);
		builder.setContentView(R.layout.dialog_invoice);
		builder.setGravity(Gravity.BOTTOM);
		builder.setAnimStyle(R.style.BottomAnimStyle);
		builder.setCancelable(true);
		builder.setCanceledOnTouchOutside(true);
		builder.setOnClickListener(R.id.close_iv, (dialog, view) -> {
			if (dialog != null) {
				dialog.dismiss();
			}
		});
		TextView enterpriseTypeTv = (TextView) builder.findViewById(R.id.heading_type_enterprise);
		TextView personTypeTv = (TextView) builder.findViewById(R.id.heading_type_person);
		LinearLayout personLl = (LinearLayout) builder.findViewById(R.id.person_ll);
		LinearLayout enterpriseLl = (LinearLayout) builder.findViewById(R.id.enterprise_ll);
		// Each tab highlights itself, greys the other, and shows its own form. It also sets
		// invoiceType, which decides which fields the apply button checks.
		enterpriseTypeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invoiceType = "企业单位";
				enterpriseTypeTv.setBackgroundResource(R.drawable.rect_theme_5);
				enterpriseTypeTv.setTextColor(ContextCompat.getColor(v.getContext(), R.color.white));
				personTypeTv.setBackgroundResource(R.drawable.rect_gray_5);
				personTypeTv.setTextColor(ContextCompat.getColor(v.getContext(), R.color.third_txt));
				personLl.setVisibility(View.GONE);
				enterpriseLl.setVisibility(View.VISIBLE);
			}
		});
		personTypeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invoiceType = "个人用户";
				personTypeTv.setBackgroundResource(R.drawable.rect_theme_5);
				personTypeTv.setTextColor(ContextCompat.getColor(v.getContext(), R.color.white));
				enterpriseTypeTv.setBackgroundResource(R.drawable.rect_gray_5);
				enterpriseTypeTv.setTextColor(ContextCompat.getColor(v.getContext(), R.color.third_txt));
				personLl.setVisibility(View.VISIBLE);
				enterpriseLl.setVisibility(View.GONE);
			}
		});
		EditText personNumEt = (EditText) builder.findViewById(R.id.person_num_et);
		EditText personNameEt = (EditText) builder.findViewById(R.id.person_name_et);
		EditText personCardEt = (EditText) builder.findViewById(R.id.person_card_et);
		EditText personMailboxEt = (EditText) builder.findViewById(R.id.person_mailbox_et);

		EditText enterpriseNameEt = (EditText) builder.findViewById(R.id.enterprise_name_et);
		EditText enterpriseTaxEt = (EditText) builder.findViewById(R.id.enterprise_tax_et);
		EditText enterpriseMailboxEt = (EditText) builder.findViewById(R.id.enterprise_mailbox_et);
		EditText enterpriseNumEt = (EditText) builder.findViewById(R.id.enterprise_num_et);
		EditText enterprisePhoneEt = (EditText) builder.findViewById(R.id.enterprise_phone_et);
		EditText enterpriseAddressEt = (EditText) builder.findViewById(R.id.enterprise_address_et);
		EditText enterpriseBankEt = (EditText) builder.findViewById(R.id.enterprise_bank_et);
		EditText enterpriseBankNumEt = (EditText) builder.findViewById(R.id.enterprise_bank_num_et);
		TextView applyTv = (TextView) builder.findViewById(R.id.apply_for);
		applyTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is read from both forms every time, whichever type is selected.
				personNum = personNumEt.getText().toString();
				personName = personNameEt.getText().toString();
				personCardNo = personCardEt.getText().toString();
				personEmail = personMailboxEt.getText().toString();

				enterpriseName = enterpriseNameEt.getText().toString();
				taxNo = enterpriseTaxEt.getText().toString();
				email = enterpriseMailboxEt.getText().toString();
				phone = enterpriseNumEt.getText().toString();
				enterprisePhone = enterprisePhoneEt.getText().toString();
				enterpriseAddress = enterpriseAddressEt.getText().toString();
				bankName = enterpriseBankEt.getText().toString();
				bankAccount = enterpriseBankNumEt.getText().toString();
				// For the enterprise type, name, tax number, email and phone are required.
				// Telephone, address, bank and account may be empty and still go into content.
				if ("企业单位".equals(invoiceType)) {
					if ("".equals(enterpriseName) || "".equals(taxNo)
							|| "".equals(email) || "".equals(phone)) {
						toast("请填写完整的信息!");
						return;
					} else {
						// Content is semicolon-separated key:value pairs. It always starts with
						// app name, trade number and fee, followed by the fields for the chosen
						// type.
						content = "appname:" + getString(R.string.app_name) + ";"
								+ "bills:" + historyBean.getTradeno() + ";"
								+ "fee:" + historyBean.getFee() + ";"
								+ "抬头名称:" + enterpriseName + ";"
								+ "税号:" + taxNo + ";"
								+ "email:" + email + ";"
								+ "手机号:" + phone + ";"
								+ "企业电话:" + enterprisePhone + ";"
								+ "企业地址:" + enterpriseAddress + ";"
								+ "开户银行:" + bankName + ";"
								+ "银行账号:" + bankAccount;
						title = phone;
					}
				} else {
					// For the personal type, all four fields are required. personNum becomes the
					// title and is not included in content.
					if ("".equals(personNum) || "".equals(personName)
							|| "".equals(personCardNo) || "".equals(personEmail)) {
						toast("请填写完整的信息!");
						return;
					} else {
						content = "appname:" + getString(R.string.app_name) + ";"
								+ "bills:" + historyBean.getTradeno() + ";"
								+ "fee:" + historyBean.getFee() + ";"
								+ "姓名:" + personName + ";"
								+ "身份证:" + personCardNo + ";"
								+ "email:" + personEmail;
						title = personNum;
					}
				}

				// On success the whole activity finishes, not only the dialog. On the two-argument
				// failure, loading is hidden and the dialog dismissed so the user can tap the bill
				// again.
				showLoadingDialog("申请中...");
				InvoiceApi invoiceApi = new InvoiceApi(v.getContext());
				// Arguments are a fixed label, the chosen type, the built content, the title, and
				// an empty string.
				invoiceApi.submit("开发票", invoiceType, content, title, "", new ResultCallback() {
					@Override
					public void onSuccess(String result) {
						toast("申请成功");
						dismissDialog();
						finish();
					}

					@Override
					public void onFailed(String error) {
						toast("申请失败");
						dismissDialog();
						builder.dismiss();
					}

					@Override
					public void onFailed(String error, String detail) {
						// The four-argument failure form hands the error to FailureDispatcher
						// together with this callback.
						ResultCallback.super.onFailed(error, detail);
					}
				});
			}
		});
		builder.show();
	}

	@Override
	public void onBillsLoaded(Bills bills) {
		Message message = handler.obtainMessage();
		message.obj = bills;
		message.what = 1;
		message.sendToTarget();
	}

	@Override
	public void onBillsFailed(String reason) {
		// The reason text is dropped. Only the loading view is hidden.
		handler.sendEmptyMessage(2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears pending messages so handleMessage never runs against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}

}
