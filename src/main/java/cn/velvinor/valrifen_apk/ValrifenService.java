/*
 * Hands each binding client a new Valrifen binder that uses this service as its Context.
 */
package cn.velvinor.valrifen_apk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

//支付服务，应用通过 com.valrifen.service_com 绑定
public class ValrifenService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Valrifen(this);
	}
}
