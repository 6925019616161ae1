/*
 * Stops RabbitmqService through an explicit intent that names its class within the held context;
 * ServiceStartTask uses the same context to start it again.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.Context;
import android.content.Intent;

import com.galnovio.wonderfie.log2.Log;

public final class ServiceController {
	Context context;
	public ServiceController(Context context){
		this.context = context;
	}
	 public void stopRabbitmqService() {

		Intent intent= new Intent();

		 String packageName = context.getApplicationContext().getPackageName();

		 String RabbitmqService = com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService.class.getName();

		 Log.logInfo(ServiceController.class, "RabbitmqService:" + RabbitmqService);

		 // setClassName with a Context takes the package from that context.
		 intent.setClassName(context, RabbitmqService);

		 if(context != null)
		 {
			 context.stopService(intent);
		 }
    }
}
