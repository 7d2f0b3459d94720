/*
 * Withdrawal application screen. On start it asks the server for the platform fee rate and for the
 * user's saved Alipay and bank details, which prefill the form. On confirm it checks the form
 * against WalletFragment.total and posts the application. getData creates the shared progress
 * dialog dlg that the submit path later shows. A successful submit sets WalletFragment.refresh to
 * true before the screen finishes.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.fragment.WalletFragment;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class WithdrawDepositApplActivity extends BaseActivity implements OnClickListener {
    @ViewInject(R.id.tv_topTitle)	TextView tv_topTitle;
    @ViewInject(R.id.btn_confirm)   Button btn_confirm;
    @ViewInject(R.id.et_name)       EditText et_name;
    @ViewInject(R.id.et_money)      EditText et_money;
    @ViewInject(R.id.et_card)       EditText et_card;
    @ViewInject(R.id.et_bank)       EditText et_bank;
    @ViewInject(R.id.et_alipay)     EditText et_alipay;
    @ViewInject(R.id.tv_rate)       TextView tv_rate;

    private Context context;
    /**
     * Holds the fee rate text from the server; it is only displayed in tv_rate and never enters
     * any amount check.
     */
    private String rate = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_deposit_appl);
        context = this;
        ViewUtils.inject(this);
        init();
        // getRate never touches dlg; getData is the one that creates it, and onClick relies on it
        // existing when the user submits.
        getRate();
        getData();
    }

    private void getData(){
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", user.uid);
        dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,0,0, false);
        HttpUtils hu = new HttpUtils();
        hu.send(HttpMethod.POST,Config.ASSETS_INFO_URL,params,new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dlg.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if(jsonObject.getString("status").equals("10001")){
                    	// Prefills from data.info in order alipay, bankName, bankCard. If a key is
                    	// missing, getString throws, so fields set before that key keep their new
                    	// text and later ones stay as they were.
                    	JSONObject datajson = jsonObject.getJSONObject("data").getJSONObject("info");
                    	et_alipay.setText(datajson.getString("alipay"));
                    	et_bank.setText(datajson.getString("bankName"));
                    	et_card.setText(datajson.getString("bankCard"));
                    }else{
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dlg.dismiss();
            }
        });
    }
    private void getRate(){
        RequestParams params = new RequestParams();
        // The rate is looked up by user.category; the response's data.info string is taken as the
        // rate.
        params.addBodyParameter("type", user.category);
        HttpUtils http = new HttpUtils();
        http.send(HttpMethod.POST, Config.SEARCH_RATE_URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try{
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if(jsonObject.getString("status").equals("10001")){
                        JSONObject datajson = jsonObject.getJSONObject("data");
                        rate = datajson.getString("info");
                        // For example, an info of "0.6" is shown as a fee of 0.6%.
                        tv_rate.setText("提示:  提现要收取"+rate+"%平台使用费");
                    }else{
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }
    private void init(){
    	tv_topTitle.setText("提现申请");
    	btn_confirm.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure, which shows its toast and sends
        // nothing.
        switch (v.getId()){
            case R.id.btn_confirm:
                String name = et_name.getText().toString().trim();
                String number = et_money.getText().toString().trim();
                String card = et_card.getText().toString().trim();
                String bank = et_bank.getText().toString().trim();
                String alipay = et_alipay.getText().toString().trim();
                if(name.equals("")){
                    Toast.makeText(context, "请输入申请人名字", Toast.LENGTH_SHORT).show();
                }else if(number.equals("")){
                    Toast.makeText(context, "请输入提现金额", Toast.LENGTH_SHORT).show();
                }else if(!number.matches("\\d+\\.?\\d*|\\.\\d+")){
                    Toast.makeText(context, "请输入正确的提现金额", Toast.LENGTH_SHORT).show();
                }else if(WalletFragment.total == null || Double.parseDouble(number)>Double.parseDouble(WalletFragment.total)){
                	Toast.makeText(context, "提现金额不能大于当前已有金额", Toast.LENGTH_SHORT).show();
                }else if((card.equals("")||bank.equals(""))&&alipay.equals("")){
                	// needs both card number and bank name, or an Alipay account
                	Toast.makeText(context, "请输入银行卡号及其所属银行或支付宝帐号，两者都填时以支付宝为准", Toast.LENGTH_SHORT).show();
                }else {
                    // Alipay, card and bank are all sent even when only one account type was
                    // filled in, so empty strings may reach the server.
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("userId", user.uid);
                    params.addBodyParameter("alipay", alipay);
                    params.addBodyParameter("applyName", name);
                    params.addBodyParameter("cashAmount", number);
                    params.addBodyParameter("bankCard", card);
                    params.addBodyParameter("bankName", bank);
                    dlg.show();
                    final HttpUtils http = new HttpUtils();
                    http.send(HttpMethod.POST, Config.WITHDRAW_DEPOSIT_URL, params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            dlg.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo.result);
                                if(jsonObject.getString("status").equals("10001")){
                                	Toast.makeText(context, "已提交，金额将在5个工作日内转到您的账户", Toast.LENGTH_SHORT).show();
                                	// The flag is raised before finish() so it is already set once
                                	// this screen closes.
                                	WalletFragment.refresh = true;
                                	finish();
                                }else{
                                    String msg = jsonObject.getString("msg");
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            dlg.dismiss();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
