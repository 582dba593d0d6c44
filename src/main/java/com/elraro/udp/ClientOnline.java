/*
 * Keeps a single UDP heartbeat client alive: it opens a DatagramSocket, builds a ClientSend and a
 * ClientRecv that share it, and runs both on a scheduled pool. turnOnline schedules a Daemon that
 * rebuilds the pair through cleanup then init whenever either one reports it is not OK. The
 * workers call back through SendInter and ReceiverInter. Received OK, re and hb commands are
 * forwarded to the sender, and the sender's current target is forwarded to the receiver. Every
 * error or socket-change notice runs the same cleanup-then-init cycle. Instances come only from
 * getInstance.
 */
package com.elraro.udp;

import com.skyworth.framework.skysdk.ipc.SkyContext;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.elraro.net.api.NetApiForCommon;
import com.elraro.push.util.PushServiceUtil;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注意：此类不能new，需调用getInstance()获取实例。
 */
public class ClientOnline implements ClientRecv.ReceiverInter, ClientSend.SendInter
{
	
	public static String TAG = "push_udp_online";
	public final static int CFG_BUFFER_SIZE = 8*1024;//默认的收包Buffer长度
	public final static int CFG_SO_TIMEOUT = 3*1000;//socket超时时间
	public final static int CFG_DEFAULT_HB_INTEVAL = 30*1000;//默认的心跳间隔，HB服务器在RE超时没有下走HB参数时使用该值
    private final static String[] CFG_DEFAULT_DNS_ADDR = {"status.push.example:30100","status2.push.example:30100"};
    
	/**
	 * Command names the receiver reads from the first two bytes of a packet; safeValueOf gives
	 * null for null, the matching constant, or unknown carrying the raw text, e.g. "xy" yields
	 * unknown whose toString is "xy".
	 */
	public static enum CMDType{
		OK, re, hb, unknown;
		private String _unknownName;
		public static CMDType safeValueOf(String name){
			CMDType _return;
			try{
				_return = name!=null? CMDType.valueOf(name):null;
			}catch(Exception e) {
				_return = unknown;
				_return._unknownName =name;
			}
			return _return;
		}
		@Override
		public String toString() {
			return _unknownName!=null ?_unknownName : name();
		}
	}

	private boolean isClientInit = false;
	private static ClientOnline instance = null;
	private ScheduledExecutorService clientOnlineService = null;
	private ScheduledFuture<Void> sendScheduleFuture = null;
	private ScheduledFuture<Void> recvScheduleFuture = null;
    private NetApiForCommon netApi;

	private ClientSend send = null;
	private ClientRecv recv = null;
	
	private DatagramSocket socket= null;
	
	/**
	 * Lazily creates the one instance, checking again inside the class lock so two threads racing
	 * on the first call do not both construct it.
	 */
	public static ClientOnline getInstance(){
		if(instance == null){
			synchronized (ClientOnline.class) {
				if(instance == null){
					instance = new ClientOnline();
				}
			}
		}
		return instance;
	}
	
	private ClientOnline(){
		// The send and receive loops each hold a thread for as long as they run, and the third
		// thread lets the Daemon still run beside them.
		clientOnlineService = Executors.newScheduledThreadPool(3);
		netApi=new NetApiForCommon(SkyContext.getListener());
		
		SkyLogger.i(TAG,"ClientOnline");
	}
	
	//启动daemon，每30秒检查一次收发线程
	public void turnOnline(){
		// The first Daemon run happens at once; since send is still null it performs the first
		// cleanup and init.
		clientOnlineService.scheduleWithFixedDelay(new Daemon(), 0, 30, TimeUnit.SECONDS);
	}
	
	public void turnOffline(){
		cleanup();
	}
	
	/**
	 * Does nothing while the network is down, and a failing isConnect counts as down; when already
	 * initialised it resubmits the existing workers instead of making a new socket.
	 */
	public synchronized void init(){
		//初始化socket及收发两个线程
		SkyLogger.i(TAG,"init");

        boolean netIsConnect=false;
        try {
            netIsConnect=netApi.isConnect();
        } catch (Exception e) {
        }

        if(netIsConnect)
        {
            if(!isClientInit){

                socket = null;
                try {
                    socket = new DatagramSocket();
                    // The timeout makes a blocked receive return every 3 seconds so the receive
                    // loop can re-read its running flag.
                    socket.setSoTimeout(CFG_SO_TIMEOUT);

                } catch (SocketException e) {
                    e.printStackTrace();
                    isClientInit=false;
                }

                String mac = getMAC();
                String barcode = getBarcode();


                // Both identifiers must be non-empty; otherwise the socket stays open with
                // isClientInit false, and the next cleanup closes it.
                if(socket!=null&&(mac!=null&&!mac.equals("")&&barcode!=null&&!barcode.equals("")))
                {
                    send = new ClientSend();
                    send.setListenor(this);
                    send.init(mac, barcode, CFG_DEFAULT_HB_INTEVAL, socket, CFG_DEFAULT_DNS_ADDR);

                    recv = new ClientRecv();
                    recv.setListener(this);
                    recv.init(socket);
                    isClientInit=true;
                }
            }

            if(isClientInit)
            {
                sendScheduleFuture=(ScheduledFuture<Void>) clientOnlineService.submit(send);
                recvScheduleFuture=(ScheduledFuture<Void>) clientOnlineService.submit(recv);
            }
        }

	}

	/**
	 * Lowercases the MAC and strips each non-hex character, so "AA:BB:CC:DD:EE:FF" becomes
	 * "aabbccddeeff"; fewer than 12 remaining characters gives null, and an exception returns
	 * whatever mac held then.
	 */
	private String getMAC(){
		String mac = "";
		try{
			mac = PushServiceUtil.getMac(SkyContext.getListener());
			SkyLogger.i(TAG,"start mac="+mac);
			mac = mac.toLowerCase();
			SkyLogger.i(TAG,"lowercase mac="+mac);
			Pattern pattern = Pattern.compile("[^0-9a-f]");
			Matcher matcher = pattern.matcher(mac);
			while(matcher.find()) {
				mac = mac.replace(matcher.group(),"");	
			} 
			SkyLogger.i(TAG,"end mac="+mac);
			if(mac.length()<12){
				SkyLogger.e(TAG,"mac is error:mac="+mac);	
				mac=null;
			}
		}catch (Exception e) {
		}
		  
		return mac;
	}
	
	/**
	 * Never returns null: a failed or null lookup yields "", which init treats as missing.
	 */
	private String getBarcode(){
		String barcode = "";
		try{
			barcode = PushServiceUtil.getBarCode(SkyContext.getListener());
		}catch (Exception e) {
		}
		if(barcode==null){
			barcode = "";
		}
		SkyLogger.i(TAG,"barcode="+barcode);
		return barcode;
	}
	
	/**
	 * The socket is closed first so a receive blocked in another thread fails, and the receiver
	 * sees the closed socket and does not call notifyReceiveException again; the futures are then
	 * cancelled with interruption.
	 */
	private synchronized void cleanup(){
		if(socket!=null)
		{
		   socket.close();
		}
		
		if(recv!=null)
		{
			recv.cleanup();
		}
		
		if(recvScheduleFuture!=null&&!recvScheduleFuture.isDone()) 
		{
			recvScheduleFuture.cancel(true);
		}
		
	    if(send!=null) 
	    {
	      send.cleanup();
	    }
		
		if (sendScheduleFuture != null && !sendScheduleFuture.isDone())
		{
			sendScheduleFuture.cancel(true);
		}
		
		isClientInit=false;
		SkyLogger.i(TAG,"cleanup client on line");
	}
	
	/**
	 * shutdownNow leaves the pool unusable, so instance is reset and the next getInstance builds a
	 * fresh object with a new pool.
	 */
	public synchronized void exit(){
		SkyLogger.i(TAG,"exit");
		try {
			cleanup();
			clientOnlineService.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		instance = null;
		System.gc();
	}
	

	public static void main(String []args){
		getInstance().init();
		SkyLogger.i(TAG,"main:turnonline");
		try {
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		getInstance().exit();
		SkyLogger.i(TAG,"main:turnoffline");
		
	}

	@Override
	public void notifySendExcetion() {
		cleanup();
		init();
		
	}

	@Override
	public void notifyCurrent(String ip, int port) {
		// Called by the sender just before each heartbeat, so the receiver accepts replies only
		// from that server.
		recv.onSetCurrentIP(ip, port);
		
	}

	@Override
	public void notifyChangeSocket() {
	    cleanup();
	    init();

	}

	@Override
	public void handReceiveOKData(SocketAddress sourceAddr) {
		send.onRecvPacket(sourceAddr);
	}

	@Override
	public void handReceiveREData(String[] addrs) {
		send.onReAddress(addrs);
		
	}

	@Override
	public void handReceiveHBData(int hbInterval) {
		send.onHbChange(hbInterval);
		
	}

	@Override
	public void notifyReceiveException() {
		cleanup();
		init();
	}
	
	/**
	 * Rebuilds when either worker is missing, stopped, or has a closed socket.
	 */
	class Daemon implements Runnable{

		@Override
		public void run() {			
			if(send==null||!send.isOK()||recv==null||!recv.isOK()){
				cleanup();
				init();
				SkyLogger.i(TAG,"doman is not ok");
				
			}else {
				SkyLogger.i(TAG,"doman is ok");
			}
		}
	}
	
}
