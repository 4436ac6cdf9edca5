/*
 * Serves one PC connection to the phone. A reader thread pulls text commands from the control
 * socket into a shared queue. A handler thread takes them one at a time and either answers with
 * JSON about apps, media, messages or contacts, or acts on the phone (ringtone, SMS, app install
 * or removal). Both threads loop while the static androidService.ioThreadFlag is true; the reader
 * clears it when the PC disconnects, which ends the handler, releases the wake lock and closes
 * both sockets. Most replies are a header from ConntectTool.getStringLeng followed by GBK-encoded
 * JSON, and empty results go to ConntectTool.jodge instead.
 */
package com.rensavik.androidbox.usbcontent;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.rensavik.androidbox.common.AudioInfo;
import com.rensavik.androidbox.common.CApk;
import com.rensavik.androidbox.common.GetPhoneNumberOnPhone;
import com.rensavik.androidbox.common.GetPicName;
import com.rensavik.androidbox.common.HandleSmsInfoOnPhone;
import com.rensavik.androidbox.common.ImageInfo;
import com.rensavik.androidbox.common.PhoneNumberInfo;
import com.rensavik.androidbox.common.PicSimpleInfo;
import com.rensavik.androidbox.common.RingInfo;
import com.rensavik.androidbox.common.SendSmsInfo;
import com.rensavik.androidbox.common.SetRingLocation;
import com.rensavik.androidbox.common.SmsInfo;
import com.rensavik.androidbox.common.TxtBookInfo;
import com.rensavik.androidbox.common.VideoInfo;
import com.rensavik.androidbox.common.WifiAPkInfo;
import com.rensavik.androidbox.common.WifiUninstall;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.ControlManagerUtil;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.GetAudioFrmAd;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.SettingRingUtil;
import com.rensavik.androidbox.webinterface.DataGeterImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class ThreadReadWriterIOSocket implements Runnable {

	/**
	 * Control socket: commands are read from it and every reply is written to it.
	 */
	private final Socket client;
	/**
	 * Second socket whose input stream carries the raw bytes of an app file sent with
	 * install_app_xxx; closed together with the client in closeSockets.
	 */
	private final Socket fileSocket;
	private final Context context;
	DataOutputStream out = null;
	DataInputStream in = null;
	private List<CApk> list;
	private GetApkInfoOnPhone info;
	/**
	 * The command the handler is working on, kept in a field so the catch block can still remove
	 * it from the queue.
	 */
	private String command;
	/**
	 * Pending commands shared by the reader and handler threads, which is why run creates it as a
	 * synchronized list.
	 */
	private List<String> commend;
	Gson gson;
	private GetAudioFrmAd audio;
	private ServerSocket server;
	/**
	 * Always true; passed to every ConntectTool.getPic call.
	 */
	private final boolean useSize = true;
	/**
	 * File names the PC already has, set by PICS_EXIST_FILE and kept for later album requests on
	 * this connection; null until then.
	 */
	private String[] retList = null;
	private DataGeterImpl dataGeter;
	/**
	 * Static, so each new connection replaces the lock held by the previous one.
	 */
	public static PowerManager.WakeLock wakeLock;

	public ThreadReadWriterIOSocket(Context context, Socket client,
			Socket fileSocket) {
		this.client = client;
		this.context = context;
		this.fileSocket = fileSocket;
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while the connection is served.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Neo");
		// 读写结束时和服务停止时都会释放：不计数，重复释放不出错
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
	}

	/**
	 * Returns whatever one read delivers, decoded as GBK, so each read is taken as one whole
	 * command.
	 */
	public String readCMDFromSocket(DataInputStream in) {
		int MAX_BUFFER_BYTES = 4048;
		String msg = null; // 连接已断开（读到末尾或出错）时返回 null
		byte[] tempbuffer = new byte[MAX_BUFFER_BYTES];
		try {
			// At most 4048 - 48 = 4000 bytes are read per call.
			int numReadedBytes = in.read(tempbuffer, 0, tempbuffer.length - 48);
			if (numReadedBytes < 0) {
				return null;
			}
			msg = EncodingUtils.getString(tempbuffer, 0, numReadedBytes, "GBK");
		} catch (Exception e) {
			Log.v("chl", Thread.currentThread().getName() + "---->readFromSocket error");
			e.printStackTrace();
		}
		return msg;

	}

	/**
	 * Same single-read GBK decoding but with the full 4096-byte buffer, returning an empty string
	 * rather than null on error.
	 */
	private String readJsonFromSocket(DataInputStream in) {
		int MAX_BUFFER_BYTES = 4096;
		String msg = "";
		byte[] tempbuffer = new byte[MAX_BUFFER_BYTES];
		try {
			int numReadedBytes = in.read(tempbuffer, 0, tempbuffer.length);
			msg = EncodingUtils.getString(tempbuffer, 0, numReadedBytes, "GBK");
			EncodingUtils.getString(tempbuffer, 0, numReadedBytes,
					"UTF-8");
		} catch (Exception e) {
			Log.v("chl", Thread.currentThread().getName() + "---->read json from socket error");
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Wraps the client streams, starts the reader and handler threads and returns; from then on
	 * the threads own the connection.
	 */
	public void run() {
		dataGeter = new DataGeterImpl();
		try {
			out = new DataOutputStream(client.getOutputStream());
			in = new DataInputStream(client.getInputStream());
			// Set before the threads start so neither loop exits at once.
			androidService.ioThreadFlag = true;
			commend=Collections.synchronizedList(new ArrayList<String>());
			GetCommend();
			Log.d("wifitest", "!!!!!!!!!!!!!!!!!!!!!!!!!!");
			SetInfo();

		} catch (Exception e) {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				client.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
		}

	}

	private String getDownString(String id, String token) {
		return "http://marketapi.example/index.php?m=index&a=download&aid="+id+"&token="+token;
	}
	
	/**
	 * Reader thread: blocks on readCMDFromSocket and appends each new command to the queue.
	 */
	private void GetCommend(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (androidService.ioThreadFlag) {
					String command=readCMDFromSocket(in);
					if (command == null) {
						androidService.ioThreadFlag = false; // 电脑已断开，读写线程都结束
					}
					// A command equal to one already waiting is dropped, so a request repeated
					// before the first copy is handled yields one reply.
					if(command!=null&&command!=""&&!commend.contains(command)){
						commend.add(command);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Handler thread: consumes the queue until the flag drops, then releases the wake lock and
	 * closes the sockets.
	 */
	private void SetInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Each pass rebuilds the helpers and reloads the installed-app list before
					// checking the queue, even when the queue is empty.
					while (androidService.ioThreadFlag) {
						try {
						gson = new Gson();
						info = new GetApkInfoOnPhone();
						audio = new GetAudioFrmAd(context);
						list = info.getApklist(context);
						if(commend.size()>0){
						// Only the head is handled per pass; it stays queued until handled, so the
						// reader's duplicate check keeps a second copy out meanwhile.
						command = commend.get(0);

						// Dispatch is by substring, so the first branch whose tag appears anywhere
						// in the command wins.
						if (command.contains("GAM_APP_INSTALL")) {
							// 是否为空
							if (list.size() == 0) {
								ConntectTool.jodge(out);
							} else {

								ConntectTool.getappinfo(context, list, gson,
										out);
							}
						} else if (command.contains("SMS_MOB_MOBINFO")) {
							ConntectTool.getPhoneInfo(context, out, gson);
						} else if (command.contains("PMV_MOB_MUSICES")) {
							// 判断数目是否为0
							List<AudioInfo> audiolist = audio.getAudiodata();
							if (audiolist.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								String JsonString = gson.toJson(audiolist);
								// The header counts GBK bytes, matching what is written below: one
								// Chinese character plus 10 ASCII characters counts as 12, not 11.
								String head = ConntectTool
										.getStringLeng("" + JsonString.getBytes("GBK").length);
								String content = head + JsonString;
								out.write(content.getBytes("GBK"));
								out.flush();
							}
						} else if (command.contains("PMV_MOB_RINGING")) {
							List<RingInfo> ring = audio.getlingsheng();
							List<RingInfo> batch = audio.getlingshengsd();
							// The five further lists are appended to the first one and sent as one
							// JSON array.
							ring.addAll(batch);
							batch = audio.getlingshengalarmsd();
							ring.addAll(batch);
							batch = audio.getlingshengnot();
							ring.addAll(batch);
							batch = audio.getlingshengnotsd();
							ring.addAll(batch);
							batch = audio.getlingshengalarm();
							ring.addAll(batch);
							if (ring.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								String JsonString = gson.toJson(ring);
								String head = ConntectTool
										.getStringLeng("" + JsonString.getBytes("GBK").length);
								String content = head + JsonString;
								out.write(content.getBytes("GBK"));
								out.flush();
							}

						} else if (command.contains("PMV_MOB_ALBUMES")) {
							List<ImageInfo> imageinfo = audio.getPicxiangce();
							// With no known names the whole album is sent; otherwise getPicNon
							// narrows it using retList, so PICS_EXIST_FILE must arrive first to
							// have an effect.
							if (retList == null || retList.length == 0) {
								ConntectTool.getPic(imageinfo, useSize, out,
										command, gson);

							} else {
								List<ImageInfo> noninfo = audio.getPicNon(retList, imageinfo);

								ConntectTool.getPic(noninfo, useSize, out,
										command, gson);
							}

						} else if (command.contains("PMV_MOB_OTHERES")) {
							List<ImageInfo> imageinfo = audio.getPicElse();
							if (retList == null || retList.length == 0) {
								ConntectTool.getPic(imageinfo, useSize, out,
										command, gson);

							} else {
								List<ImageInfo> noninfo = audio.getPicNon(retList, imageinfo);
								ConntectTool.getPic(noninfo, useSize, out,
										command, gson);
							}

						} else if (command.contains("GET_PIC_NO_DATA")) {
							// Sends only URL, title and total count per picture via sendPicInfo.
							List<ImageInfo> imageinfo = audio.getPicxiangce();
							sendPicInfo(imageinfo);
						} else if (command.contains("GET_OTH_NO_DATA")) {
							List<ImageInfo> imageinfo = audio.getPicElse();
							sendPicInfo(imageinfo);

						} else if (command.contains("PICS_EXIST_FILE")) {
							// Every command tag here is 15 characters long, so the remainder is
							// the JSON payload.
							String json = command.substring(15);
							Gson gson = new Gson();
							GetPicName getname = gson.fromJson(json,
									GetPicName.class);
							// A null parse, as Gson gives for an empty payload, leaves the earlier
							// retList in place.
							if (getname != null) {
								retList = getname.getExistFileName();
							}
						} else if (command.contains("PMV_MOB_VEDIOES")) {
							List<VideoInfo> videoinfo = audio.getVoidodata();
							SimpleDateFormat formatter = new SimpleDateFormat(
									"HH:mm:ss");
							if (videoinfo.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								Log.i("time", formatter.format(System
										.currentTimeMillis())
										+ "start");
								// Each video goes out as its own message: header, JSON describing
								// it, then its raw thumbnail bytes.
								for (int j = 0; j < videoinfo.size(); j++) {
									InputStream bitinput = ControlManagerUtil
											.BitmaptoInput(audio
													.getVideoThumbnail(videoinfo
															.get(j).getUrl()));

									DataInputStream thumbStream = new DataInputStream(
											bitinput);
									// The thumbnail length comes from available() and is stored in
									// the JSON so the PC knows how many raw bytes follow.
									int size = bitinput.available();
									VideoInfo vi = videoinfo.get(j);
									vi.setLength(size);
									// Items left including this one: with 3 videos the values are
									// 3, 2, 1, so the PC can tell which message is last.
									vi.setItemsize(videoinfo.size()
											- (j));
									String title = gson.toJson(vi);
									String jsonleng = ConntectTool
											.getStringLeng("" + title.getBytes("GBK").length);
									byte[] data = new byte[size];
									thumbStream.read(data);
									String content = jsonleng + title;
									out.write(content.getBytes("GBK"));
									out.write(data);
									out.flush();
									thumbStream.close();
								}
							}
						} else if (command.contains("PMV_MOB_EBOOKES")) {
							// Scans /sdcard for text books through the app-info helper.
							List<TxtBookInfo> book = info
									.checkFile(new File("/sdcard"));
							if (book.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								String JsonString = gson.toJson(book);
								String head = ConntectTool
										.getStringLeng("" + JsonString.getBytes("GBK").length);
								String content = head + JsonString;
								Log.i("test", JsonString);
								out.write(content.getBytes("GBK"));
								out.flush();
							}

						} else if (command.contains("GAM_MAN_PREINST")) {
							List<CApk> prelist = info
									.getApkListpreInstall(context);
							if (prelist.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								ConntectTool.getappinfo(context, prelist, gson,
										out);
							}

						} else if (command.contains("GAM_APP_UPDATBL")) {
							// dataGeter is created once per connection in run and reused for every
							// update query.
							ConntectTool.getUpdateInfo(context, out, gson,
									dataGeter);

						} else if (command.contains("SMS_MOB_SMSAGES")) {
							// 获取短信和收发件人
							List<SmsInfo> smsInfos = new HandleSmsInfoOnPhone(
									context).getSmsInfos();
							// 将对象解析为json格式返回给PC
							if (smsInfos.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								Gson gson = new Gson();
								String JsonString = gson.toJson(smsInfos);
								LogUtil.info(JsonString);
								String head = ConntectTool
										.getStringLeng(""
												+ JsonString.getBytes("GBK").length);
								LogUtil.info(head);
								String content = head + JsonString;
								out.write(content.getBytes("GBK"));
								out.flush();
							}
						} else if (command.contains("SMS_MOB_CONTACT")) {

							// 获取电话簿
							List<PhoneNumberInfo> phoneNumberInfos = new GetPhoneNumberOnPhone(
									context).getPhoneInfos();
							// 将对象解析为json格式返回给PC
							if (phoneNumberInfos.size() == 0) {
								ConntectTool.jodge(out);
							} else {
								Gson gson = new Gson();
								String JsonString = gson
										.toJson(phoneNumberInfos);
								LogUtil.info(JsonString);
								String head = ConntectTool
										.getStringLeng(""
												+ JsonString.getBytes("GBK").length);
								LogUtil.info(head);
								String content = head + JsonString;
								out.write(content.getBytes("GBK"));
								out.flush();
							}
						} else if (command.contains("SET_MOB_RINGMSC")) {
							String json = command.substring(15);
							Gson gson = new Gson();
							SetRingLocation ring = gson.fromJson(json,
									SetRingLocation.class);
							SettingRingUtil.setMyRing(context,
									ring.getLocation());


						}else if(command.contains("SMS_MOB_SENDMSG")){
								String json = command.substring(15);
								// Uses the shared gson field, rebuilt at the start of this pass.
								SendSmsInfo sendSmsInfo=gson.fromJson(json,SendSmsInfo.class);
								new HandleSmsInfoOnPhone(context).sendSmsMsg(sendSmsInfo);
							
										
						}else if (command.contains("install_app_xxx")) {
							Log.d("test",
									Environment.getExternalStorageDirectory()
											.getAbsolutePath());
							Log.d("test", command);
							String json = command.substring(15);
							// This local info shadows the app-list helper field for the rest of
							// the branch.
							WifiAPkInfo info = gson.fromJson(json,
									WifiAPkInfo.class);
							Log.d("test", info.getFile_name());
							if (info.getFile_name() != null
									&& !info.getFile_name().isEmpty()) {
								if (fileSocket.isConnected()) {
									Log.i("test",
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath()
													+ "/phoneassist/"
													+ info.getFile_name());
									// The file bytes are read from the second socket, not the
									// command socket; file_size tells file_put_contents how much
									// to take.
									InputStream fileStream = fileSocket.getInputStream();
									File f = new File(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath()
													+ "/phoneassist");
									if (!f.exists()) {
										f.mkdirs();
									}
									File target = new File(f, info.getFile_name());
									// Canonical paths resolve "..", so a name such as "../x.apk"
									// lands outside phoneassist, fails the prefix check and is not
									// written; the trailing separator also rejects a sibling
									// folder such as phoneassist2.
									String basePath = f.getCanonicalPath()
											+ File.separator;
									if (target.getCanonicalPath().startsWith(basePath)) {
										ConntectTool
												.file_put_contents(
														Environment
																.getExternalStorageDirectory()
																.getAbsolutePath()
																+ "/phoneassist/"
																+ info.getFile_name(),
														fileStream, context,
														info.getFile_size());
									} else {
										Log.i("wifitest", "失败");
									}
								} else {
									Log.i("wifitest", "失败");
								}

							}
						} else if (command.contains("uninstall_app_x")) {
							String json = command.substring(15);
							WifiUninstall uninstall = gson.fromJson(json,
									WifiUninstall.class);
							// The payload names the package to remove.
							ApkUtil.uninstall(uninstall.getPack_name());
						}
						// Removed only after its branch ran, so each queued command is answered
						// once.
						commend.remove(command);
						}
						} catch (Exception e) {
							Log.e("chl", Thread.currentThread().getName() + "---->handle command error", e);
							// A failing command is also dropped; otherwise the loop would retry it
							// on every pass.
							commend.remove(command);
						}
					}
					// Reached once the reader clears the flag.
					wakeLock.release();
				} catch (Exception e) {
					wakeLock.release();
				} finally {
					// The sockets close however the loop ends, which also unblocks the reader if
					// it is still waiting.
					closeSockets();
				}

			}
		}).start();
	}

	/**
	 * Each close has its own try so a failure on the control socket still lets the file socket
	 * close.
	 */
	private void closeSockets() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (fileSocket != null) {
				fileSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one lightweight entry per image, each carrying the total count, and sends them as a
	 * single headered JSON array; no retList filtering is applied.
	 */
	private void sendPicInfo(List<ImageInfo> imageinfo) {
		List<PicSimpleInfo> simple = new ArrayList<PicSimpleInfo>();
		if (imageinfo.size() == 0) {
			ConntectTool.jodge(out);
		} else {
			for (int i = 0; i < imageinfo.size(); i++) {
				PicSimpleInfo pic = new PicSimpleInfo();
				pic.setUrl(imageinfo.get(i).getUrl());
				pic.setCount(imageinfo.size());
				pic.setTitle(imageinfo.get(i).getTitle());
				simple.add(pic);
			}
			String listcontent = gson.toJson(simple);
			try {
				String head = ConntectTool
						.getStringLeng("" + listcontent.getBytes("GBK").length);
				String content = head + listcontent;
				out.write(content.getBytes("GBK"));
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


}
