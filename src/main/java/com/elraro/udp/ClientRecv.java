/*
 * Reads datagrams from the socket it shares with the sender until cleanup clears running or an I/O
 * error stops the loop. The first two bytes name the command, and an optional parameter follows a
 * '|' at byte index 2. A command is accepted only if it comes from the server the sender last
 * targeted, as set through onSetCurrentIP: OK must match both IP and port, while re and hb must
 * match only the IP. Accepted commands go to the ReceiverInter listener.
 */
package com.elraro.udp;

import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.elraro.udp.ClientOnline.CMDType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class ClientRecv implements Runnable
{
	public interface ReceiverInter{
		void handReceiveOKData(SocketAddress address);
		void handReceiveREData(String [] addrs);
		void handReceiveHBData(int hbInterval);
		void notifyReceiveException();
	};
	public static String TAG = "push_udp_online";
	public final static int CFG_BUFFER_SIZE = 8*1024;//默认的收包Buffer长度
	public final static int CFG_DEFAULT_HB_INTEVAL = 30*1000;//默认的心跳间隔，HB服务器在RE超时没有下走HB参数时使用该值
	private final static byte CMD_SPLIT = '|';
	
	private boolean running = false;	
	private String currSendIP ="";
	private int currSendPort = 0;
	private DatagramSocket socket;
	private DatagramPacket recvPacket;
	/**
	 * Static, so the last parsed interval is shared by every instance.
	 */
	private static int hbInterval;
	private Object mutextObject = new Object();
	
	/**
	 * Must run before run(), which otherwise has no socket or packet; the buffer holds datagrams
	 * up to 8 KB.
	 */
	public void init(DatagramSocket socket){
		recvPacket = new DatagramPacket(new byte[CFG_BUFFER_SIZE], CFG_BUFFER_SIZE);		
		this.socket=socket;
		running = true;
	}
	
	private ReceiverInter listener;
	
	public void setListener(ReceiverInter listener) {
		this.listener = listener;
	}
	
	public void cleanup(){
		running = false;
	}

	@Override
	public void run() {
		
		while(running){
			SkyLogger.i(TAG,"recv run");
			try{				
				SkyLogger.i(TAG,"recv run begin");
				// receive shrinks the packet length to the last datagram's size, so without this
				// reset a short packet would cap every later one.
				recvPacket.setLength(CFG_BUFFER_SIZE);
				socket.receive(recvPacket);
				
				SocketAddress sourceAddr = recvPacket.getSocketAddress();
				SkyLogger.i(TAG,"receice:sourceAddr="+sourceAddr);
				int dataLength = recvPacket.getLength();
				byte [] data = recvPacket.getData();
				SkyLogger.i(TAG,"receive:data="+new String(data,0,dataLength));
				if(dataLength<2){					
					   SkyLogger.i(TAG,"Error Packet(len<2) from "+sourceAddr);
					continue;
				}
				
				// For "re|h:1,h:2" the type is re and the parameter "h:1,h:2"; for "OK" there is
				// no parameter.
				CMDType cmdType = CMDType.safeValueOf(new String(data,0,2));
				
				if(cmdType==null||cmdType==CMDType.unknown){
					   SkyLogger.i(TAG,"Error Packet(unknown) from "+sourceAddr+", packet: "+new String(data, 0, dataLength));
					continue;					
				}				

				String cmdParamStr = null;
				
				// Needs at least one byte after the separator, so "hb|" alone yields a null
				// parameter.
				if(dataLength>3&&data[2]==CMD_SPLIT){

                     cmdParamStr = new String(data, 3, dataLength-3);					
				}				
				
				executeCMD(sourceAddr,cmdType,cmdParamStr);
				
			}catch (SocketTimeoutException e) {
				SkyLogger.i(TAG,"recv run timeout");
			} catch (IOException e) {				
				e.printStackTrace();
				SkyLogger.i(TAG,"recv run ioexception");
				running = false;
				// A closed socket means cleanup is already underway, so no rebuild is requested.
				if(!socket.isClosed())
					listener.notifyReceiveException();
			}
		}
		
		SkyLogger.i(TAG,"out while recv");
		
	}

	private void executeCMD(SocketAddress sourceAddr, CMDType type, String paramStr) 
	{
		SkyLogger.i(TAG,"executeCMD: source="+sourceAddr+",type="+type+",param="+paramStr);
		String ip;
		int port;
		// The IP and port are copied together under the lock so a concurrent onSetCurrentIP cannot
		// mix old and new values.
		synchronized (mutextObject) {
			 ip= currSendIP;
			 port=currSendPort;
		}
		
		switch (type){
			case OK:
				if(check(sourceAddr, ip, port))
				{
					listener.handReceiveOKData(sourceAddr);
				}
				break;
	
			case re:
				if(check(sourceAddr,ip)&&paramStr!=null)
				{
					String []addrs = paramStr.split(",");
					// The list is passed on only when its first entry is non-empty, so "re|" or
					// "re|,x" is ignored.
					if(addrs.length>0&&addrs[0].length()>0)
					{
						listener.handReceiveREData(addrs);
					}
				}
				break;
				
			case hb:
				if(check(sourceAddr, ip))
				{
					try {
						// A null or non-numeric parameter falls back to 30000 ms.
						hbInterval=Integer.parseInt(paramStr);
					} catch (Exception e) {
						hbInterval=CFG_DEFAULT_HB_INTEVAL;
					}
					listener.handReceiveHBData(hbInterval);
				}
				
			default:
				break;
		}
	}

	/**
	 * An address that is not an InetSocketAddress leaves checkip empty. Because currSendIP starts
	 * as "" and the port as 0, OK packets are rejected until the sender first reports its target.
	 */
	private boolean check(SocketAddress addr,String ip,int port) 
	{
		String checkip = "";
		int checkport = 0;
		try{
			checkip= ((InetSocketAddress)addr).getAddress().getHostAddress();
			checkport=((InetSocketAddress)addr).getPort();

		}catch(Exception e){
		}
		SkyLogger.i(TAG,"checkip="+checkip+",checkport="+checkport);
						
		if(addr==null||addr.equals("")||!checkip.equalsIgnoreCase(ip)||checkport!=port){//判断返回地址和发送地址是否一致
			
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private boolean check(SocketAddress addr,String ip) 
	{
		String checkip = "";
		int checkport = 0;
		try{
			checkip= ((InetSocketAddress)addr).getAddress().getHostAddress();
			checkport=((InetSocketAddress)addr).getPort();
		}catch(Exception e){
		}			
		SkyLogger.i(TAG,"checkip="+checkip+",checkport="+checkport);
		if(addr==null||addr.equals("")||!checkip.equalsIgnoreCase(ip)){ //只对地址进行判断
			return false;
		}
		else
		{
			return true;
		}
	}

	public void onSetCurrentIP(String ip,int port) 
	{
		synchronized (mutextObject) {
			currSendIP	=ip;
		    currSendPort =port;
		}
		
	}
	
	/**
	 * Stopped, unstarted or closed all count as not OK, which makes the Daemon rebuild.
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
