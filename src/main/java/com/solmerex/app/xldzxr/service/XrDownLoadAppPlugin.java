/*
 * Checks whether a newer app version is available and reports it to the Cordova caller. execute
 * starts a worker thread that asks a Hessian service for the version through a UserLogAPI proxy.
 * The calling thread then polls the volatile flag IsGetNetDataProc until the worker sets it, so
 * the two threads share mMapObjProc and that flag. The server version is compared with the
 * installed versionName from getVersion, and the callback receives "version:Y" or "version:N"
 * followed by ":text".
 */
package com.solmerex.app.xldzxr.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.caucho.hessian.client.HessianProxyFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class XrDownLoadAppPlugin extends CordovaPlugin {
	public static final String ACTION="XRDownLoadApp";
	
	UserLogAPI basicProc;
	/**
	 * The worker thread writes this and execute reads it after the flag flips; volatile lets the
	 * polling thread see the worker's map.
	 */
	volatile Map<String,Object> mMapObjProc;
	volatile boolean IsGetNetDataProc=false;
	/**
	 * Both are fields, so values from an earlier call carry into later ones unless a "0000" reply
	 * replaces them.
	 */
	String RetVersion="1.0";
	String RetVersionText=" ";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)throws JSONException {
		boolean result=true;
		if(action.equals("") || action==null){
			result=false;
			return result;
		}
			try{
				try{
					// execute blocks its own thread for this request: the worker makes the network
					// call while the loop below polls every 10 ms.
					new Thread(new Runnable() {
						public void run()
						{
							 // 创建hessian的客户端连接工厂
					         String url = System.getProperty("appinfo.url", "http://appserver.example:9999/xlappserver/appInfoSelectServer1");
					         HessianProxyFactory factory = new HessianProxyFactory();
					         // 默认情况下，是不会输出收发hessian的调试信息的，这里是对其进行设置
					         factory.setDebug(false);
					         factory.setReadTimeout(5000);
					         try {
					             // 生成hessian客户端的动态代理对象
					        	 basicProc = (UserLogAPI)factory.create(UserLogAPI.class, url);
					        	 Map<String,Object> mMapSrc=new HashMap<String,Object>();//同步请求数据集合
					         	 //设置 JUDGEMETHOD SERVERTYPE 信息。
					        	 mMapSrc.put("SERVERTYPE", "1");//服务号    必要信息
					        	 mMapSrc.put("JUDGEMETHOD", "READ-VERSIONNO");//方法名称    必要信息
					        	 //最多请求三次。
					        	 for(int i=0;i<3;i++){
					        		 try{
					        			 mMapObjProc=new HashMap<String,Object>();
					        			 mMapObjProc=basicProc.invokeService(mMapSrc);
					        			 if((mMapObjProc.get("ERRORCODE")).equals("0000")){
					        				 break;
					        			 }
					        		 }catch (Exception e) {		             
					        		 	if(i>=2)e.printStackTrace();
					        		 }
					        		 PauseSleep(10);
					        	 }
					        	 // The flag is set on both exits of the worker, including the
					        	 // catch below, so execute's wait loop always ends.
					        	 IsGetNetDataProc=true;
					        	 return;
					         }catch (Exception e) {
									e.printStackTrace();
									IsGetNetDataProc=true;
								}
							 }
						  }).start();
					  //等待服务器返回数据
					  while(!IsGetNetDataProc){
						  PauseSleep(10);//暂停10毫秒    
					  }
					  // The flag is reset so the next call waits for its own worker.
					  IsGetNetDataProc=false;
					  if((mMapObjProc.get("ERRORCODE")).equals("0000")){
						  RetVersion = mMapObjProc.get("VERSIONNO").toString();
						  RetVersionText=mMapObjProc.get("VERSIONTEXT").toString();
					  }else if(mMapObjProc.get("ERRORCODE").equals("0001")){
						  
					  }
					  
				  }catch (Exception e) {
					  e.printStackTrace();
				  }
			      String nowVersion=getVersion();
			      String RetInfo;
			      // If no server version arrived, RetVersion is still "1.0" and takes the
			      // installed value, so the result reads N. For example, installed "2.3" and
			      // server "2.4" with text "fixes" give "2.4:Y:fixes". An unreachable server gives
			      // "2.3:N: ".
			      if(RetVersion.equals("1.0"))RetVersion=nowVersion;
			      if(nowVersion.equals(RetVersion))RetInfo=RetVersion+":N";else RetInfo=RetVersion+":Y";
			      RetInfo=RetInfo+":"+RetVersionText;
				  // A NO_RESULT with keepCallback goes out first, then success delivers RetInfo on
				  // the same callback.
				  PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				  pluginResult.setKeepCallback(true);
				  callbackContext.sendPluginResult(pluginResult);
			      callbackContext.success(RetInfo);
			}catch(Exception e){
				  e.printStackTrace();
				  result=false;
			}
		return result;
	}
	
	 public static void PauseSleep(int millis) {
	        try {
	            Thread.sleep(millis);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
	 
	  /**
	   * Returns the host package's versionName, or "1.0" if the package lookup throws.
	   */
	  public  String getVersion() {  
		  String version = "1.0";  
		  try {  
			  //获取packagemanager的实例  
			  PackageManager packageManager = cordova.getActivity().getPackageManager();  
			  //获取当前应用的包信息  
			  PackageInfo packInfo = packageManager.getPackageInfo(cordova.getActivity().getPackageName(),0);  
			  version = packInfo.versionName;  
		  } catch (Exception e) {  
			  e.printStackTrace();  
		  }
		  return version;  
	  }
	 
}
