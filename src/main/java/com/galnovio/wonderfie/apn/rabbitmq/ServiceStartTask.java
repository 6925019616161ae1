/*
 * Runnable that starts RabbitmqService with an explicit intent built from the controller's
 * context; RabbitmqService.onDestroy runs it on its own thread after the stop call.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.Intent;

public class ServiceStartTask implements Runnable {
	final ServiceController controller;
	public ServiceStartTask(ServiceController c){
		this.controller = c;
	}
	@Override
	public void run() {
		
		 Intent intent= new Intent();
		
		String packageName = controller.context.getApplicationContext().getPackageName();
		
		String RabbitmqService = com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService.class.getName();
		
		intent.setClassName(controller.context, RabbitmqService);
		
		if(controller.context != null)
		{
			try{
				// Any exception from startService is printed and not rethrown, so the thread ends
				// quietly.
				controller.context.startService(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
