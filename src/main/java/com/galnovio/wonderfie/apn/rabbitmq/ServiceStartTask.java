package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.Intent;

class ServiceStartTask implements Runnable {
	final ServiceController controller;
	ServiceStartTask(ServiceController c){
		this.controller = c;
	}
	@Override
	public void run() {
		
		 Intent intent= new Intent();
		
		String packageName = controller.context.getApplicationContext().getPackageName();
		
		String RabbitmqService = packageName + ".RabbitmqService";
		
		intent.setClassName(controller.context, RabbitmqService);
		
		if(controller.context != null)
		{
			try{
				controller.context.startService(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
