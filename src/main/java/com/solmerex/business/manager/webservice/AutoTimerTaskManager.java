/*
 * Drives periodic data refresh for whichever page is shown. beginDownloadMpointList first cancels
 * the previous timer. It returns early when sync is limited to Wi-Fi and Wi-Fi is off. Otherwise
 * it reads the XRPageID entry of the parameter map and schedules that page's sync-manager calls on
 * a fresh daemon Timer. A page's work repeats every minute from now, repeats every 15 minutes from
 * the start of the current hour, runs once, or pairs a per-minute task with a quarter-hour task on
 * one timer. nextLoadTime supplies the hour-aligned first run, and stopDownloadMpointList is the
 * one place the timer is cancelled, so each call discards the previous page's tasks.
 */
package com.solmerex.business.manager.webservice;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solmerex.app.XLApplication;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.publicdefine.PublicDefine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AutoTimerTaskManager {
    public static AutoTimerTaskManager instance = null;
    
    private Timer timer;
    private TimerTask task;
    private TimerTask quarterHourTask;
    
    public LocalBroadcastManager mLocalBroadcastManager;
    
    /**
     * Synchronized so that concurrent first calls create a single instance. init binds the
     * broadcast manager to the application context, so XLApplication must already exist.
     */
    public synchronized static AutoTimerTaskManager getInstance() {
        if (instance == null) {
            instance = new AutoTimerTaskManager();
            instance.init(XLApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    public void init(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }
    
    /**
     * Expects paramMap to carry XRPageID as a String. Every task captures this same map and passes
     * it on at each run, so later changes to the map are seen by later runs.
     */
    public void beginDownloadMpointList(final HashMap paramMap) {
        // Cancelling first stops every task of the previous page, because Timer.cancel discards
        // all tasks scheduled on that timer.
        stopDownloadMpointList();
        // When the sync switch is on, refresh requires Wi-Fi. Without Wi-Fi the event manager is
        // released and the method returns with no timer, since the old one was already cancelled
        // above.
        if ( LoginAccountInfo.getSyncCurrentDataSwitch() ) {
            if ( !PublicDefine.isWifiConnected(XLApplication.getInstance().getApplicationContext()) ) {
                SyncEventManager.releaseInstance();
                Log.d("AutoTimerTaskManager", "only allowed wifi connected");
                return;
            }
        }
        
        if ( PublicDefine.isStringLengthMoreThanZero(LoginAccountInfo.getInstance().currentMainAccount) ) {
        	SyncEventManager.getInstance();
        }
        
        // A page ID that matches no branch leaves no timer at all after the cancel above.
        String requestID = (String)paramMap.get("XRPageID");
        if ( requestID.equals("XRHome") ) {
            GetMPointListManager.getInstance().setIsloading(true);
            // A new Timer is created per call because a cancelled Timer cannot schedule again. The
            // true argument makes its thread a daemon.
            timer = new Timer(true);
            task = new TimerTask() {
                @Override
                public void run() {
                    GetMPointListManager.getInstance().downloadMpointList();
                }
            };
            // Delay 0 with a period of 1*60*1000 = 60 000 ms: the first download runs at once,
            // then roughly every minute. This is fixed-delay scheduling, so a late run pushes
            // later runs back.
            timer.schedule(task, 0, 1*60*1000);
        } else if ( requestID.equals("XRPowerFactor") ) {
            timer = new Timer(true);
        	SyncPowerFactorManager.getInstance().setIsloading(true);
            quarterHourTask = new TimerTask() {
                @Override
                public void run() {
                	SyncPowerFactorManager.getInstance().getPFData(paramMap);
                }
            };
            // nextLoadTime returns a time at or before now, and Timer runs a task whose first time
            // has passed immediately. So the first load is immediate, and it then repeats every
            // 15*60*1000 = 900 000 ms.
            timer.schedule(quarterHourTask, nextLoadTime(), 15*60*1000);
        } else if ( requestID.equals("XRPowerquality") ) {
            timer = new Timer(true);
        	SyncEnergeQualityManager.getInstance().setIsloading(true);
        	quarterHourTask = new TimerTask() {
	        	@Override
	            public void run() {
	                SyncEnergeQualityManager.getInstance().getHarmonicDataNew(paramMap);
	            }
	        };
	        timer.schedule(quarterHourTask, nextLoadTime(), 15*60*1000);
        } else if ( requestID.equals("XRElectricQuantity") || requestID.equals("XRPower") || requestID.equals("XRVoltageCurrent") ) {
            timer = new Timer(true);
	        task = new TimerTask() {
	            @Override
	            public void run() {
	                SyncPointListRealTimeManager.getInstance().downloadMpointList(paramMap);
	            }
	        };
	        // Per-minute realtime list shared by the three pages of this branch; the quarter-hour
	        // task chosen below runs on the same timer.
	        timer.schedule(task, 0, 1*60*1000);
	        
	        if ( requestID.equals("XRElectricQuantity") ) {
	        	SyncEQulityWithPointManager.getInstance().setIsloading(true);
	        	quarterHourTask = new TimerTask() {
	            	@Override
	                public void run() {
	                	SyncEQulityWithPointManager.getInstance().getReadDataForEveryPMpedId(paramMap);
	                }
	            };
	        } else if ( requestID.equals("XRPower") ) {
	        	SyncPowerWithPointManager.getInstance().setIsloading(true);
	        	quarterHourTask = new TimerTask() {
	            	@Override
	                public void run() {
	                	SyncPowerWithPointManager.getInstance().getPData(paramMap);
	                }
	            };
	        }  else if ( requestID.equals("XRVoltageCurrent") ) {
	        	SyncVoltCurManager.getInstance().setIsloading(true);
	        	quarterHourTask = new TimerTask() {
	            	@Override
	                public void run() {
	                	SyncVoltCurManager.getInstance().getVCData(paramMap);
	                }
	            };
	        }
	        // The outer condition guarantees one inner branch matched, so quarterHourTask holds this page's
	        // task here.
	        timer.schedule(quarterHourTask, nextLoadTime(), 15*60*1000);
            
        } 
        else if ( requestID.equals("XRPowerConsumptionDetails")){ //用电详情
        	SyncThreeEQulityWithPointManager.getInstance().setIsloading(true);
        	 timer = new Timer(true);
 	        task = new TimerTask() {
 	            @Override
 	            public void run() {
 	            	SyncThreeEQulityWithPointManager.getInstance().getEacctDataThirdPage(paramMap);
 	            }
 	        };
 	        // No period is given, so the task runs once right away. Detail pages are not refreshed
 	        // again until beginDownloadMpointList is called anew.
 	        timer.schedule(task, 0);
        	
        }
        else if ( requestID.equals("XRTPowerDetail")){ //功率详情
        	SyncThreePowerWithPointManager.getInstance().setIsloading(true);
        	 timer = new Timer(true);
 	        task = new TimerTask() {
 	            @Override
 	            public void run() {
 	            	SyncThreePowerWithPointManager.getInstance().getEinstDataThirdPage(paramMap);
 	            }
 	        };
 	        timer.schedule(task, 0);
        	
        }
        else if ( requestID.equals("XRTVoltageCurrentFig")) { //电压/电流详情
        	SyncThreeVoltCurManager.getInstance().setIsloading(true);
       	 	timer = new Timer(true);
	        task = new TimerTask() {
	            @Override
	            public void run() {
	            	SyncThreeVoltCurManager.getInstance().getVCDataThird(paramMap);
	            }
	        };
	        timer.schedule(task, 0);
       	}
        else if ( requestID.equals("XRTPowerFactorDetails")) {//功率因素
        	SyncThreePowerFactorManager.getInstance().setIsloading(true);
       	 	timer = new Timer(true);
	        task = new TimerTask() {
	            @Override
	            public void run() {
	            	SyncThreePowerFactorManager.getInstance().getPFData(paramMap);
	            }
	        };
	        timer.schedule(task, 0);
       	
       	}
        else if ( requestID.equals("XRTPowerQualityDetails")) { //电能质量详情
        	SyncThreeEnergeQualityManager.getInstance().setIsloading(true);
       	 	timer = new Timer(true);
	        task = new TimerTask() {
	            @Override
	            public void run() {
	            	SyncThreeEnergeQualityManager.getInstance().getHarmonicDataNew(paramMap);
	            }
	        };
	        timer.schedule(task, 0);
       	
       	}
        else if ( requestID.equals("XRFSumList")) { //能源概览
        	SyncUserTotalManager.getInstance().setIsloading(true);
       	 	timer = new Timer(true);
	        task = new TimerTask() {
	            @Override
	            public void run() {
	            	SyncUserTotalManager.getInstance().downloadGetCollectData();
	            }
	        };
	        // The overview page repeats every minute, and unlike the other minute tasks it passes
	        // no parameter map.
	        timer.schedule(task, 0, 1*60*1000);
       	
       	}
        else if ( requestID.equals("XRConsDemand")) { //每天最大需量
        	SyncThreeMaxNeedsForEveryManager.getInstance().setIsloading(true);
       	 	timer = new Timer(true);
	        task = new TimerTask() {
	            @Override
	            public void run() {
	            	SyncThreeMaxNeedsForEveryManager.getInstance().downloadGetConsDemand(paramMap);
	            }
	        };
	        timer.schedule(task, 0, 1*60*1000);
       	
       	}
        
        
        
    }
    
    // Start of the current hour; falls back to now if parsing fails
    private Date nextLoadTime() {
    	// Example: at 14:37:12 the yyyyMMddHH text ends in "14". Appending "0000" and parsing with
    	// yyyyMMddHHmmss gives 14:00:00 on the same day, which is never after now.
    	Date currentDate = new Date(System.currentTimeMillis());
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
    	String dateText = dateFormat.format(currentDate);
    	String stringDate = dateText+"0000";
    	
    	SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    	Date hourStart = currentDate;  
  
    	try {  
    		hourStart = df.parse(stringDate);  
    	} catch (Exception e) {  
    		e.printStackTrace();  
    	}  
    	
    	return hourStart;
    }
    
    /**
     * Setting timer to null after cancel makes a repeat call do nothing. task and quarterHourTask
     * keep their last references, but those tasks no longer run once their timer is cancelled.
     */
    private void stopDownloadMpointList() {
    	if ( timer != null) {
    		timer.cancel();
            timer = null;
    	}
    }
}
