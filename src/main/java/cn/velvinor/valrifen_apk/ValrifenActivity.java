/*
 * Shows a confirmation dialog for one product and then pays for it according to its type, handing
 * a result code and a receipt back to the Activity that started this screen. onCreate loads the
 * payment list on a background thread and then posts showConfirm to the main thread. showConfirm
 * looks up the product's type and JSON by pay_id. The confirm button calls pay and the cancel
 * button ends with PAY_CANCELED. Every path ends in finishPay, which reads the type and product
 * that showConfirm stored, so showConfirm must run before pay.
 */
package cn.velvinor.valrifen_apk;

import static com.valrifen.valrifen_lib.Valrifen.PAY_CANCELED;
import static com.valrifen.valrifen_lib.Valrifen.PAY_FAIL;
import static com.valrifen.valrifen_lib.Valrifen.PAY_UNKNOWN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvinor.iydtelephoneinfo.PhoneInfo;

import org.json.JSONObject;

//支付界面：确认一个商品(pay_id为type-n)并按其类型支付
public class ValrifenActivity extends Activity {

	Valrifen valrifen;
	String payId;
	String type;
	String product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valrifen = new Valrifen(this);
		valrifen.setCache(true);
		payId = getIntent().getStringExtra("pay_id");
		final String param = getIntent().getStringExtra("param");
		// Created on the main thread in onCreate, so the runnable posted from the worker thread
		// runs on the main looper, where a dialog may be shown.
		final Handler handler = new Handler();
		// 读取getPayment缓存的支付列表，缓存没有时从服务器获取
		new Thread() {
			public void run() {
				try {
					// A failure here is only logged; showConfirm still runs and decides the
					// outcome from whatever getPayType and getPayData then return.
					valrifen.getPayment(param);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						showConfirm();
					}
				});
			}
		}.start();
	}

	void showConfirm() {
		type = valrifen.getPayType(payId);
		product = valrifen.getPayData(payId);
		// If either value is missing, the screen ends at once with PAY_FAIL before any dialog
		// appears, which is what an id such as sms-9 that is not in the list leads to.
		if (type == null || product == null) {
			finishPay(PAY_FAIL);
			return;
		}
		final JSONObject item;
		try {
			item = new JSONObject(product);
		} catch (Exception e) {
			finishPay(PAY_FAIL);
			return;
		}
		// For example, desc "短信购买10金币" and notice "将收取信息费1元" become two lines joined by a newline;
		// a missing notice gives "" from optString, so nothing is appended.
		String message = item.optString("desc");
		if (!item.optString("notice").equals("")) {
			message += "\n" + item.optString("notice");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.optString("title"));
		builder.setMessage(message);
		// Back and outside taps cannot dismiss the dialog, so the screen ends only through one of
		// the two buttons, and both of them set a result.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pay(item);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishPay(PAY_CANCELED);
			}
		});
		builder.create().show();
	}

	void pay(JSONObject item) {
		if (Valrifen.PAY_VALRIFEN.equals(type)) {
			// 短信计费由运营商稍后确认，结果通过query()查询
			new PhoneInfo(this).sendTextMessage(item.optString("sms_number"), null,
					item.optString("sms_content"), null, null);
			// The charge is not known at this point, so the screen ends with PAY_UNKNOWN right
			// after the message is handed to PhoneInfo.
			finishPay(PAY_UNKNOWN);
		} else if (Valrifen.PAY_HUAFUBAO.equals(type)) {
			// Only message 5554 from the helper ends the screen (with PAY_FAIL); every other
			// message is ignored and leaves the screen open.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 5554) {
						finishPay(PAY_FAIL);
					}
				}
			};
			// When detect() returns false the screen stays open and is ended later by the helper
			// through the handler above.
			if (new HuafubaoHelper(this, handler).detect()) {
				finishPay(PAY_UNKNOWN);
			}
		} else {
			// Any other type is not paid here and ends with PAY_UNKNOWN.
			finishPay(PAY_UNKNOWN);
		}
	}

	void finishPay(int status) {
		// The receipt has the form {"type":"sms","receipt_data":"<product JSON>"}, and callers
		// pass it back as the "receipt" parameter of query(); a null type or product leaves that
		// key out of the receipt.
		Intent data = new Intent();
		try {
			JSONObject receipt = new JSONObject();
			receipt.put("type", type);
			receipt.put("receipt_data", product);
			data.putExtra("receipt", receipt.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The status becomes the result code that the starting Activity receives in
		// onActivityResult, with the receipt carried as an extra.
		setResult(status, data);
		finish();
	}
}
