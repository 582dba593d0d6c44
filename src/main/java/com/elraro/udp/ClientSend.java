/*
 * Sends a heartbeat datagram to one server at a time, waiting interval milliseconds between sends
 * and moving to the next host:port entry when replies stop. OK replies arrive through
 * onRecvPacket, which resets the miss count. onHbChange changes the pace. onReAddress swaps the
 * address list for one sent by the server. Sleeping on timeObject lets cleanup, onHbChange and
 * onReAddress cut a wait short. When the list has been cycled through, or a send fails, the
 * listener is asked to rebuild everything.
 */
package com.elraro.udp;

import com.skyworth.framework.skysdk.logger.SkyLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ClientSend implements Runnable
{
    public interface SendInter{
	       void notifySendExcetion();
	       void notifyChangeSocket();
	       void notifyCurrent(String currSendIP, int currSendPort);
    }
    
    public static String TAG = "push_udp_online";
    /**
     * Heartbeat intervals of 1000 ms or less are raised to this floor.
     */
    private final static int MIN_HB_INTERVAL = 1*1000;
    private final static String SPLIT_CHAR = " ";


    private boolean running = false;
	private int interval;
	private int sendCount = 0;
	private String barcode = "";
	private String MAC = "000000000001";
	private String []svrAddrs;
	
	private DatagramSocket socket;
	
	/**
	 * Starts at -1 so the first nextAddress picks entry 0.
	 */
	private int addrIndex = -1;	
	/**
	 * True at start so the first loop does not count a miss.
	 */
	private boolean hasReceivePacket = true;
	private Object mutexObject = new Object();
	
	/**
	 * True while the configured list is in use; only then is the barcode added to each heartbeat.
	 */
	private boolean isDns = true;
	private InetAddress currentServer;
	private int currentPort;
	

	/**
	 * Resolves the first server immediately, so currentServer is set before run starts.
	 */
	public void init(String mac,String barcode, int defaultHB, DatagramSocket socket, String[] hbSvrAddrs){
		this.MAC = mac;
		this.barcode = barcode;
		this.socket = socket;
		this.svrAddrs = hbSvrAddrs;
		running = true;
		interval = defaultHB;		
		nextAddress();
	}
	
	private SendInter listener;
	
	public void setListenor(SendInter listener) {
		this.listener = listener;
	}
	
	/**
	 * The notify wakes a sleeping loop so it exits now instead of after the rest of its interval.
	 */
	public void cleanup(){
		running = false;
		synchronized (timeObject) 
		{
			timeObject.notify();
		}
	}

	@Override
	public void run() {
		while(running){
			SkyLogger.i(TAG,"send thread begin");
			final long tsBegin = System.currentTimeMillis();
			
			// The count rises for each loop whose previous heartbeat got no OK, so with no replies
			// the fourth heartbeat still goes to the same server and the fifth loop switches.
			if(sendCount>=3){
				nextAddress();
				sendCount = 0;
			}
			String hbReqStr;
			synchronized (hbReqMutexObject) {
				if(isDns)
			   {
	
					 // Space-separated text, e.g. "aabbccddeeff 30000 " followed by the barcode.
					 hbReqStr = MAC + SPLIT_CHAR+interval+SPLIT_CHAR+barcode;
			   }
			   else {
					 hbReqStr = MAC+SPLIT_CHAR+interval;
			   }
			}
			
			DatagramPacket hbPacket = new DatagramPacket(hbReqStr.getBytes(), hbReqStr.getBytes().length);
			hbPacket.setAddress(currentServer);
			hbPacket.setPort(currentPort);
			
			try{
				
				synchronized (mutexObject) {
					if(hasReceivePacket){
						sendCount=0;
					}else{
						sendCount++;
					}
					SkyLogger.i(TAG,"hasReceivePacket:"+hasReceivePacket+",sendCount="+sendCount+",currentServer="+currentServer);
					
				}
			
				synchronized (mutexObject) {
					hasReceivePacket = false;
				}
				// The receiver must know the target before sending, or a fast OK reply could be
				// rejected.
				listener.notifyCurrent(currentServer.getHostAddress(), currentPort);
				socket.send(hbPacket);
				
				SkyLogger.i(TAG,"HB--"+currentServer+":"+currentPort+"--hbReqStr:"+hbReqStr+",isDns="+isDns+",time="+System.currentTimeMillis());
				
				
			}catch (IOException e) {					
				e.printStackTrace();
				running = false;
				listener.notifySendExcetion();
			}catch (Exception e) {
				e.printStackTrace();
				running = false;
				listener.notifySendExcetion();
			}
			
			// Sleeps the rest of the interval after the time spent sending, e.g. 30000 - 200 =
			// 29800 ms; a negative result or one above interval falls back to the full interval.
			long sleepTime = interval-System.currentTimeMillis()+tsBegin;
			if(sleepTime<0||sleepTime>interval){
				sleepTime=interval;
			}				
			try{
				System.out.println("Sleep"+sleepTime);
				synchronized (timeObject) {
					timeObject.wait(sleepTime);
				}										
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
			SkyLogger.i(TAG,"send thread end");
			
		}
		
		SkyLogger.i(TAG,"out send thread");
	}
	
    private Object addrMutexObject = new Object();
    private Object hbReqMutexObject = new Object();
	/**
	 * Picks addrIndex modulo the list length. With 2 entries, indices 0 to 3 use entries 0, 1, 0,
	 * 1; index 4 exceeds length+1, resets to -1 and requests a new socket.
	 */
	private void nextAddress() {
		synchronized (addrMutexObject) {
			SkyLogger.i(TAG," UDP HeartBeat changeCount :"+addrIndex);
			addrIndex++;
			int index =addrIndex%svrAddrs.length;		
			if(addrIndex>svrAddrs.length+1)
			{
				addrIndex=-1;
				listener.notifyChangeSocket();
			}
			else
			{
			    String addr = svrAddrs[index];
			    // An entry without a colon after its first character, with a bad port, or whose
			    // host does not resolve keeps the previous server; an unresolved host also
			    // triggers a rebuild.
			    if (addr != null) {
				    int colonIndex = addr.indexOf(":");
				    try {
					    if (colonIndex > 0) {
						    int port = Integer.parseInt(addr.substring(colonIndex + 1));
						    if (port > 0 && port <= 65535) {
							    currentServer = InetAddress.getByName(addr.substring(0, colonIndex));
							    currentPort = port;
							    return;
						    }
					    }
				    } catch (NumberFormatException e) {
					    e.printStackTrace();
				    } catch (UnknownHostException e) {
					    e.printStackTrace();
					    listener.notifySendExcetion();
				    }
		        }
			    SkyLogger.i(TAG,"Error UDP HeartBeat SvrAddr:"+addr);

			}

		}
		
	}

	public void onRecvPacket( SocketAddress sourceAddr) {		
		synchronized (mutexObject) {
		    hasReceivePacket = true;
		}
		
	}

	private Object timeObject = new Object();
	/**
	 * E.g. 500 becomes 1000; the notify ends the current sleep so the next heartbeat goes out at
	 * once.
	 */
	public void onHbChange(int hbInterval) {
		this.interval = hbInterval<=MIN_HB_INTERVAL?MIN_HB_INTERVAL:hbInterval;
		synchronized (timeObject) {
			timeObject.notify();
		}
	}

	/**
	 * Switches to the server-provided list and drops the barcode from heartbeats; an empty list
	 * stops the loop and requests a rebuild. Resetting the index makes nextAddress pick addrs[0],
	 * and notifyAll sends to it without waiting.
	 */
	public void onReAddress(String[] addrs) {

		
		synchronized (addrMutexObject) {
			isDns =false;
			svrAddrs = addrs;
			if(svrAddrs.length==0){//无可用地址
				running = false;
				listener.notifySendExcetion();
				return;
			}
			addrIndex=-1;
			sendCount=0;
		}
	        
		nextAddress();
		
		synchronized (timeObject) {
			timeObject.notifyAll();
		}		
	
	}
	
	/**
	 * Same test as the receiver's isOK, used by the Daemon.
	 */
	public boolean isOK(){
		if(socket==null||socket.isClosed()||!running)
		{
			return false;
		}
		else
		{
			return true;			
		}
	}

}
