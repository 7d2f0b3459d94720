/*
 * Shows a member's wallet as the signed-in merchant user sees it, and lets that user deduct money,
 * points, or one use of a project coupon from it. init wires the two deduction buttons, builds the
 * shared progress dialog dlg and calls getData, which replaces wallet with the server copy and
 * refreshes the coupon list and the two labels. deduction and deductionTicket each build a
 * confirmation dialog from the same layout and post a request. On status "10001" they patch the
 * local wallet rather than reloading it. Every request sends the member id from bean and the
 * merchant id from user.uid.
 */
package com.lorvatia.mrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.ProjectCouponAdapter;
import com.lorvatia.mrj.bean.MyVipBean;
import com.lorvatia.mrj.bean.WalletItem;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.view.ListViewForScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.math.BigDecimal;

import org.json.JSONObject;

public class VipRemainsActivity extends BaseActivity {
    @ViewInject(R.id.tv_topTitle)	TextView tv_topTitle;
    @ViewInject(R.id.lv_project_coupon) ListViewForScrollView lv_project_coupon;
    private ProjectCouponAdapter projectCouponAdapter;
    @ViewInject(R.id.tv_money) TextView tv_money;
    @ViewInject(R.id.tv_integral) TextView tv_integral;
    @ViewInject(R.id.btn_money)	 Button btn_money;
    @ViewInject(R.id.btn_integral) Button btn_integral;
    
    /**
     * Starts as an empty WalletItem so init can hand its ticket list to the adapter before any
     * response arrives; getData later swaps in a new object, and the deduction callbacks read
     * whichever object is current at that moment.
     */
    private WalletItem wallet = new WalletItem();
    /**
     * Holds only the most recently built confirmation dialog; each call to deduction or
     * deductionTicket overwrites it, and the cancel and OK handlers dismiss whatever it holds when
     * clicked.
     */
    private Dialog deductionDialog = null;
    private MyVipBean bean;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_remains);
        ViewUtils.inject(this);
        // Must run before init, because getData, called from init, reads the member id from bean.
        bean = (MyVipBean) getIntent().getSerializableExtra("bean");
        context = this;
        init();
    }
    private void init(){
    	tv_topTitle.setText("查看余额");
    	projectCouponAdapter = new ProjectCouponAdapter(context, wallet.getTicketlist());
    	projectCouponAdapter.setType(2);
    	lv_project_coupon.setAdapter(projectCouponAdapter);
    	btn_money.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Users whose userType is "1" get a no-permission toast and no dialog; deduction
				// has no such check of its own, so this test is what guards it.
				if(user.userType.equals("1")){
        			Toast.makeText(context, "您没有该权限", Toast.LENGTH_SHORT).show();
        		}else{
        			deduction(1);
        		}
			}
		});
    	btn_integral.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(user.userType.equals("1")){
        			Toast.makeText(context, "您没有该权限", Toast.LENGTH_SHORT).show();
        		}else{
        			deduction(2);
        		}
			}
		});
    	// dlg has to exist before getData, because both of its callbacks dismiss it; the deduction
    	// paths later show and dismiss the same instance.
    	dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,0,0, false);
        getData();
    }

    /**
     * Does not check the response status: it reads the "data" object directly and maps it to
     * WalletItem with Gson. Any parse error is printed and leaves the previous wallet, list and
     * labels in place.
     */
    private void getData(){
    	RequestParams params = new RequestParams();
    	params.addBodyParameter("uid", bean.getUserId());
    	params.addBodyParameter("merchantUserId", user.uid);
    	HttpUtils http = new HttpUtils();
        System.out.println("--->url="+Config.WALLET_COUPON_LIST_URL+"?uid="+bean.getUserId()+"&merchantUserId="+user.uid);
        http.send(HttpMethod.POST, Config.WALLET_COUPON_LIST_URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	dlg.dismiss();
                try{
                    System.out.println("--->"+responseInfo.result);
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    JSONObject resultJson = jsonObject.getJSONObject("data");
                    wallet = new Gson().fromJson(resultJson.toString(), new TypeToken<WalletItem>() {}.getType());
                    // The adapter gets the new object's list, so later removals in deductionTicket
                    // act on the same list the adapter shows.
                    projectCouponAdapter.setList(wallet.getTicketlist());
                    tv_money.setText("总余额: ¥ "+wallet.getSurplusMoney());
                    tv_integral.setText("积分: "+wallet.getSurplusIntegral()+"分");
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
    /**
     * position indexes wallet's ticket list. It repeats the userType "1" check itself, then opens
     * a confirmation dialog whose first field is turned into a fixed prompt and whose remark field
     * is made visible.
     */
    public void deductionTicket(final int position){
		if(user.userType.equals("1")){
			Toast.makeText(context, "您没有该权限", Toast.LENGTH_SHORT).show();
		}else{
			View successView = LayoutInflater.from(context).inflate(R.layout.pop_add_group, null);
			deductionDialog = new Dialog(context, R.style.Dialog);
			
			deductionDialog.setCanceledOnTouchOutside(false);
			final EditText et_group_name = (EditText) successView.findViewById(R.id.et_group_name);
			// Disabling the field and removing its background makes the input box read as a
			// centred message rather than an editable field.
			et_group_name.setEnabled(false);
			et_group_name.setBackgroundDrawable(null);
			et_group_name.setGravity(Gravity.CENTER);
			et_group_name.setText("确定抵扣？");
			final EditText et_remark = (EditText) successView.findViewById(R.id.et_remark);
			et_remark.setVisibility(View.VISIBLE);
			TextView tv_title = (TextView) successView.findViewById(R.id.tv_title);
			tv_title.setText("项目券抵扣");
			successView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deductionDialog.dismiss();
				}
			});
			successView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deductionDialog.dismiss();
					dlg.show();
					String remark = et_remark.getText().toString().trim();
			    	RequestParams params = new RequestParams();
			    	params.addBodyParameter("userId", bean.getUserId());
			    	params.addBodyParameter("merchantUserId", user.uid);
			    	// The coupon is looked up when OK is clicked, not when the dialog opened, so
			    	// the list must still hold an entry at position then.
			    	params.addBodyParameter("projectId", ""+wallet.getTicketlist().get(position).getProjectId());
			    	params.addBodyParameter("remark", remark);
			    	params.addBodyParameter("projectName", ""+wallet.getTicketlist().get(position).getProjectName());
			    	params.addBodyParameter("category", user.userType);
			    	HttpUtils http = new HttpUtils();
		            http.send(HttpMethod.POST, Config.DEDUCTION_TICKET_URL, params, new RequestCallBack<String>() {

		                @Override
		                public void onSuccess(ResponseInfo<String> responseInfo) {
		                	dlg.dismiss();
		                    try{
		                    	JSONObject jsonObject = new JSONObject(responseInfo.result);
		                        if(jsonObject.getString("status").equals("10001")){
		                        	Toast.makeText(context, "抵扣成功", Toast.LENGTH_SHORT).show();
		                        	// The server is not asked again; the local count drops by one.
		                        	// For example, a remaining amount of 1 becomes 0, the entry is
		                        	// removed, and every later entry shifts down one index before
		                        	// setList redraws the list.
		                        	wallet.getTicketlist().get(position).setSurplusAmount((wallet.getTicketlist().get(position).getSurplusAmount()-1));
		                        	if(wallet.getTicketlist().get(position).getSurplusAmount()<=0){
		                        		wallet.getTicketlist().remove(position);
		                        	}
		                        	projectCouponAdapter.setList(wallet.getTicketlist());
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
			});
			// Sets the window width to the screen width from DensityUtil.getWidth minus 48dp
			// converted to pixels, which leaves a side margin; the height wraps the content.
			deductionDialog.setContentView(successView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			Window dialogWindow = deductionDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = DensityUtil.getWidth(this)-DensityUtil.dip2px(context, 48); // 设置宽度
			lp.height = LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			deductionDialog.show();
		}
    }
    /**
     * type 1 deducts money and type 2 deducts points; any other value leaves the title and hint as
     * the layout has them. The same layout as deductionTicket is used, but here the first field is
     * a real numeric input.
     */
    public void deduction(final int type){
			View successView = LayoutInflater.from(context).inflate(R.layout.pop_add_group, null);
			deductionDialog = new Dialog(context, R.style.Dialog);
			deductionDialog.setCanceledOnTouchOutside(false);
			final EditText et_group_name = (EditText) successView.findViewById(R.id.et_group_name);
			// TYPE_CLASS_NUMBER without the decimal flag asks the keyboard for digits only, which
			// suits the Integer.parseInt used for points on success.
			et_group_name.setInputType(InputType.TYPE_CLASS_NUMBER);
			final EditText et_remark = (EditText) successView.findViewById(R.id.et_remark);
			et_remark.setVisibility(View.VISIBLE);
			TextView tv_title = (TextView) successView.findViewById(R.id.tv_title);
			if(type==1){
				tv_title.setText("金额抵扣");
				et_group_name.setHint("请输入要抵扣的金额");
			}else if(type==2){
				tv_title.setText("积分抵扣");
				et_group_name.setHint("请输入要抵扣的积分");
			}
			successView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deductionDialog.dismiss();
				}
			});
			successView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String money = et_group_name.getText().toString().trim();
					// nowNumber is the upper limit: the money balance for type 1, replaced by the
					// integer point total for type 2.
					double nowNumber = Double.parseDouble(wallet.getSurplusMoney());
					if(type==2){
						nowNumber = Integer.parseInt(wallet.getSurplusIntegral());
					}
					if(money.length()==0){
						String msg = "请输入要抵扣的金额";
						if(type==2){
							msg = "请输入要抵扣的积分";
						}
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}else if(Double.parseDouble(money)>nowNumber){
						String msg = "抵扣金额不能大于总余额";
						if(type==2){
							msg = "抵扣积分不能大于已有积分";
						}
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}else{
						// The input dialog closes and the progress dialog shows before the request
						// goes out; the amount is sent exactly as typed.
						deductionDialog.dismiss();
						dlg.show();
						String remark = et_remark.getText().toString().trim();
				    	RequestParams params = new RequestParams();
				    	params.addBodyParameter("userId", bean.getUserId());
				    	params.addBodyParameter("merchantUserId", user.uid);
				    	params.addBodyParameter("amount", money);
				    	params.addBodyParameter("remark", remark);
				    	params.addBodyParameter("type", ""+type);
				    	params.addBodyParameter("category", user.userType);
				    	HttpUtils http = new HttpUtils();
			            http.send(HttpMethod.POST, Config.DEDUCTION_URL, params, new RequestCallBack<String>() {

			                @Override
			                public void onSuccess(ResponseInfo<String> responseInfo) {
			                	dlg.dismiss();
			                    try{
			                    	JSONObject jsonObject = new JSONObject(responseInfo.result);
			                        if(jsonObject.getString("status").equals("10001")){
			                        	Toast.makeText(context, "抵扣成功", Toast.LENGTH_SHORT).show();
			                        	if(type==1){
			                        		// BigDecimal keeps the balance exact in decimal. For
			                        		// example, "100.50" minus "30" gives "70.50", which
			                        		// toPlainString keeps out of exponent form before it
			                        		// goes into the label.
			                        		wallet.setSurplusMoney(new BigDecimal(wallet.getSurplusMoney()).subtract(new BigDecimal(money)).toPlainString());
					                        tv_money.setText("总余额: ¥ "+wallet.getSurplusMoney());
			                        	}else if(type==2){
			                        		// Points are whole numbers. For example, "500" minus
			                        		// "120" gives "380", written back as a string.
			                        		wallet.setSurplusIntegral((Integer.parseInt(wallet.getSurplusIntegral())-Integer.parseInt(money))+"");
					                        tv_integral.setText("积分: "+wallet.getSurplusIntegral()+"分");
			                        	}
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
				}
			});
			deductionDialog.setContentView(successView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			Window dialogWindow = deductionDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = DensityUtil.getWidth(this)-DensityUtil.dip2px(context, 48); // 设置宽度
			lp.height = LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			deductionDialog.show();
    }
}
