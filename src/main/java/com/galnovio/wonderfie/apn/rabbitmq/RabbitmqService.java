/*
 * Keeps a RabbitMQ queue consumer running on a background worker and turns the "content" object of
 * each message into a Bundle for ApnDelegate. onCreate derives a client ID and a registration
 * token, stores both in the "apn" preferences, registers the token, names the queue after the
 * client ID, configures the broker from the Push settings and wakes the worker. The worker calls
 * CallBack_connect by name, which blocks reading deliveries until nextDelivery fails and then
 * closes the connection. onDestroy stops the worker, cancels the consumer and starts the service
 * again.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.Encryptor;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.apn.ApnDelegate;
import com.galnovio.wonderfieapn.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RabbitmqService extends Service {

	/**
	 * Worker named hv_apn_service on which CallBack_connect runs.
	 */
	private WorkerThread mqClient;
	private ConnectionFactory connectionFactory;
	private String queueName;
	/**
	 * Set by CallBack_connect and read by onDestroy to cancel consumption; it stays null until the
	 * first connect.
	 */
	private QueueingConsumer consumer;
	
	/**
	 * Each value under the top-level "content" object is stored as a string under its own key. A
	 * message that is not JSON or has no "content" is printed and dropped, and never reaches
	 * ApnDelegate.
	 */
	private void handleMessage(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			
			Bundle data = new Bundle();
			JSONObject content = json.getJSONObject("content");
			Iterator<String> keys = content.keys();
			while (keys.hasNext()) {
				String next = keys.next();
				String value = content.getString(next);

				data.putString(next, value);
			}
			
			ApnDelegate.getInstance().onReceived(data);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The signature matches the callback form WorkerThread is given by name in onCreate; neither
	 * map is read here.
	 */
	public void CallBack_connect(Map<String,Object> inputData, Map<String,Object> returnData) {

		Connection connection = null;
		try {
			connection = connectionFactory.newConnection();
			Channel channel = connection.createChannel();
			
			// Declares a non-durable, non-exclusive, auto-delete queue named after the client ID,
			// so the broker removes it once its last consumer is gone.
			channel.queueDeclare(queueName, false, false, true, null);
			Log.logDebug(getClass()," [*] Waiting for messages. heartbeat is " + connection.getHeartbeat());

			consumer = new QueueingConsumer(channel);
			// Auto-acknowledge is on, so a message that fails in handleMessage is not redelivered;
			// the consumer tag is the queue name.
			channel.basicConsume(queueName, true, queueName, consumer);

			// The loop ends only when nextDelivery throws, for example after the consumer is
			// cancelled in onDestroy.
			while (true) {
				Log.logWarning(getClass(),"running rabbitmq delivery");
				QueueingConsumer.Delivery delivery = null;

				try{
					delivery = consumer.nextDelivery();
				}catch(Exception e){
					Log.logInfo(getClass(),"error nextDelivery");
					e.printStackTrace();
					break;
				}

				// The body is decoded with the platform default charset.
				String message = new String(delivery.getBody());
				Log.logWarning(getClass(), " [x] Received '" + message + "'");
				handleMessage(message);	
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			//关闭连接
			if (connection != null && connection.isOpen()){
				Log.logInfo(getClass(), "connect");
				// Waits at most 10 milliseconds for the close handshake.
				connection.close(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.logInfo(RabbitmqService.class, "end");
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		Log.logDebug(RabbitmqService.class, "onBind()...");
		return null;
	}

	@Override
	public void onCreate() {
		Log.logDebug(RabbitmqService.class, "onCreate");
		
		Context context = getApplicationContext();
		final SharedPreferences setting = context.getSharedPreferences("apn", Context.MODE_PRIVATE);
		// An empty stored value means no client ID has been made yet, which triggers generating
		// one.
		String clientID = setting.getString("rabbitmq_clientID", "");
		
		if(TextUtils.isEmpty(clientID))
		{

			String device_id = ScreenUtils.getDevCode();

			Date date = new Date();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			// The device code with today's date as yyyyMMdd appended is what gets hashed, so an ID
			// first made on another day differs; once stored, it is reused on later starts.
			device_id = device_id + sdf.format(date);

			byte[] digest = device_id.getBytes();
			
			String tokenSrc = JsonUtils.md5Hex(digest);

			Log.logDebug(RabbitmqService.class, "before encrypt:" + tokenSrc);
			
			tokenSrc = Encryptor.encrypt(tokenSrc, "ENCRYPTION_KEY");

			Log.logDebug(RabbitmqService.class, "after encrypt:" + tokenSrc);
			
			SharedPreferences.Editor editor = setting.edit();
			
			editor.putString("rabbitmq_clientID", tokenSrc);	

			editor.commit();
			clientID = tokenSrc;
		}
		

		// The registration token is built once from the client ID and then read back from
		// preferences on later starts.
		String clientID_reg = setting.getString("rabbitmq_clientID_reg", "");
		
		if(TextUtils.isEmpty(clientID_reg))
		{
			
			String tokenSrc = clientID + ";" + R.string.app_name;

			Log.logDebug(RabbitmqService.class, "before enc:" + tokenSrc);
			
			tokenSrc = Encryptor.encrypt(tokenSrc, "ENCRYPTION_KEY");

			Log.logDebug(RabbitmqService.class, "after enc:" + tokenSrc);
			
			SharedPreferences.Editor editor = setting.edit();
			
			editor.putString("rabbitmq_clientID_reg", tokenSrc);	

			editor.commit();
			clientID_reg = tokenSrc;
		}
		
		WFApp.getInstance().setPlatform("android_rabbitmq");
		
		// ApnDelegate registers the encrypted token, not the raw client ID.
		ApnDelegate.getInstance().register(context, clientID_reg);
		
		// The queue name is the stored client ID, and CallBack_connect declares and consumes that
		// queue.
		queueName = clientID;

		connectionFactory = new ConnectionFactory();
		try {
			// The broker is a setting (config.ini [Push])
			ConfigManager config = ConfigManager.getInstance();
			connectionFactory.setHost(config.getString("Push", "host"));
			// parseInt throws on a missing or non-numeric port; the catch then leaves the username
			// and password unset while the worker still starts.
			connectionFactory.setPort(Integer.parseInt(config.getString("Push", "port")));
			connectionFactory.setUsername(config.getString("Push", "username"));
			connectionFactory.setPassword(config.getString("Push", "password"));
			connectionFactory.setVirtualHost("/");
		} catch (Exception e) {
			e.printStackTrace();
		}

		mqClient = WorkerThread.getWorker("hv_apn_service");
		mqClient.setCallback(this, "CallBack_connect");

		HashMap<String, Object> inputData = new HashMap<String, Object>();
		mqClient.setDefaultData(inputData);
		mqClient.setNeedNetwork(true);
		mqClient.setNeedSdcard(true);
		mqClient.setWaitMinutes(60);
		mqClient.startWorker();
		
		Log.logDebug(RabbitmqService.class, "connect");
		mqClient.wakeUp();
	}

	@Override
	public void onDestroy() {
		Log.logDebug(RabbitmqService.class, "onDestroy()...");
		
		mqClient.destroy(false);
		
		try{
			// handleCancel marks the consumer cancelled, so a blocked nextDelivery throws and the
			// delivery loop exits.
			if(consumer != null)
				consumer.handleCancel(queueName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// The service is stopped and then started from a separate thread, so destroying it brings
		// up a fresh instance that reconnects.
		ServiceController ctl = new ServiceController(this);
		//先停再开
		ctl.stopRabbitmqService();
		
		new Thread(new ServiceStartTask(ctl)).start();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.logDebug(RabbitmqService.class, "onRebind()...");
		
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.logDebug(RabbitmqService.class, "onStart()...");
	}

}
