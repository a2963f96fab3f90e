/*
 * Runs as a foreground service that drives an action camera over Bluetooth LE: it scans for the
 * camera, connects, enables notifications, pairs, then sends command frames and reads status
 * frames. Every Bluetooth, advertising and scan callback re-posts onto one main-thread Handler, so
 * the many flag fields are only read and written on that thread. Commands go through command, send
 * and pump as a serialized write queue. Replies come back through Protocol into receive, which
 * settles the pending start, stop, photo, mode and sleep requests. A 250 ms tick loop times out
 * unconfirmed requests, reconnects, ends clips and schedules interval recordings.
 */
package local.intervalvlog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class CameraService extends Service {
    static final UUID SERVICE=UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY=UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE=UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Main-looper handler; all callback work and the tick loop run here, which is why the mutable
     * fields need no locking.
     */
    final Handler h=new Handler(Looper.getMainLooper());
    /**
     * Reassembles notification chunks into whole frames and hands each one to receive; closeGatt
     * resets it so half a frame never carries over to a new link.
     */
    final Protocol parser=new Protocol();
    /**
     * Maps address to display name in insertion order, so candidates stay listed in the order they
     * were first seen.
     */
    final LinkedHashMap<String,String> devices=new LinkedHashMap<>();
    final StringBuilder logs=new StringBuilder();
    /**
     * Queue of outgoing chunks; the head stays queued until onCharacteristicWrite confirms it, so
     * only one write is ever in flight.
     */
    final ArrayDeque<byte[]> writes=new ArrayDeque<>();
    BluetoothAdapter adapter; BluetoothLeAdvertiser advertiser; BluetoothGatt gatt; BluetoothGattCharacteristic tx;
    /**
     * Recording lifecycle is pendingStart, then owned once status shows recording, then
     * pendingStop until status shows idle; captureBusy treats any of these as busy.
     */
    PowerManager.WakeLock wake; boolean scanning=false,writing=false,ready=false,running=false,owned=false,pendingStart=false;
    /**
     * sequence feeds command and is masked to 16 bits there; mtu starts at the BLE default of 23
     * and is reset to it by closeGatt.
     */
    boolean pendingStop=false,disconnectAfterStop=false,stopFault=false,stopAck=false; int sequence=1,mtu=23,mode=-1,cameraState=-1;
    int battery=-1,completed=0,hot=0,startSequence=-1,stopSequence=-1,resolution=-1,fps=-1,eis=-1,photoCount=0,photoSequence=-1,pendingMode=-1,modeSequence=-1;
    long freeMb=-1,remainingSeconds=-1;
    long photoAt=0,modeAt=0; boolean pendingPhoto=false,photoObserved=false,manualRecording=false;
    int auxiliaryGeneration=0; boolean auxiliaryWifi=false,auxiliaryActive=false,alive=false;
    /**
     * All times are SystemClock.elapsedRealtime milliseconds; the interval and clip defaults are
     * replaced by begin.
     */
    long lastStatus=0,intervalMs=300_000,clipMs=10_000,until=0,next=0,recordUntil=0,commandAt=0,stopAt=0,reconnectAt=0;
    String message="未连接",lastAddress=null;
    byte[] pairingIdentityOverride=null;
    /**
     * scanGeneration lets a 15-second scan timeout tell whether a newer scan has started since it
     * was posted.
     */
    final HashSet<String> seenAdvertisements=new HashSet<>(); int scanGeneration=0,scanReports=0;
    boolean sleeping=false,waking=false; int sleepSequence=-1; long wakeBegan=0;
    /**
     * Waits 2.2 s after advertising starts, then stops it if still waking. At 15 s, a status newer
     * than wakeBegan counts as a confirmed wake; with no connection it reconnects to lastAddress.
     * The wake lock is released in every outcome.
     */
    final AdvertiseCallback wakeCallback=new AdvertiseCallback(){public void onStartSuccess(AdvertiseSettings s){h.post(()->{note("手机已接受唤醒广播请求（尚未证明相机已唤醒），等待 15 秒");h.postDelayed(()->{if(waking){advertiser.stopAdvertising(wakeCallback);note("广播已结束，保持原连接且暂不重连，请观察相机");}},2200);h.postDelayed(()->{if(!waking)return;waking=false;if(ready&&!sleeping&&lastStatus>wakeBegan)note("已收到唤醒后的相机状态");else if(gatt==null){note("唤醒观察期结束，检查能否重新配对");connect(lastAddress);}else note("唤醒观察期结束，未收到正常状态；仅连接存在不能证明开机");releaseWake();},15000);});}public void onStartFailure(int e){h.post(()->{waking=false;releaseWake();note("唤醒广播失败："+e);});}};
    /**
     * Counts every report and address for the end-of-scan summary, but keeps only devices that
     * pass Advertisement.matches. If no name is advertised, a placeholder label is used, and only
     * the first sighting of an address is logged.
     */
    final ScanCallback scanCallback=new ScanCallback(){public void onScanResult(int t,ScanResult r){h.post(()->{if(!scanning)return;scanReports++;seenAdvertisements.add(r.getDevice().getAddress());String n=r.getScanRecord()==null?null:r.getScanRecord().getDeviceName();if(n==null)n=r.getDevice().getName();if(!Advertisement.matches(n,r.getScanRecord()==null?null:r.getScanRecord().getBytes()))return;if(n==null)n="DJI 相机（官方广播特征，型号待连接确认）";if(!devices.containsKey(r.getDevice().getAddress()))note("发现："+n+" · 信号 "+r.getRssi()+" dBm");devices.put(r.getDevice().getAddress(),n);});}
    public void onScanFailed(int e){h.post(()->{scanning=false;note("扫描失败："+e);});}};
    /**
     * Ignores events from a stale gatt. On connect it asks for MTU 185 and discovers services
     * directly if that request is refused. On a drop it closes, and while a task or clip is
     * unsettled it retries after 3 s; the delayed task rechecks gatt==null so a tick-driven
     * reconnect isn't duplicated.
     */
    final BluetoothGattCallback callback=new BluetoothGattCallback(){public void onConnectionStateChange(BluetoothGatt g,int status,int newState){h.post(()->{if(g!=gatt)return;if(newState==BluetoothGatt.STATE_CONNECTED&&status==BluetoothGatt.GATT_SUCCESS){note("蓝牙已连接，发现服务中");if(!g.requestMtu(185))g.discoverServices();}else if(newState==BluetoothGatt.STATE_DISCONNECTED||status!=BluetoothGatt.GATT_SUCCESS){boolean shouldReconnect=running||owned||pendingStart||pendingStop;note("蓝牙断开（"+status+"）"+(owned||pendingStart?"，当前片段停止尚未确认":""));closeGatt();if(shouldReconnect&&!disconnectAfterStop&&lastAddress!=null)h.postDelayed(()->{if(gatt==null&&(running||owned||pendingStart||pendingStop))connect(lastAddress);},3000);}});}
        // A failed MTU negotiation falls back to 23, which send turns into 20-byte chunks;
        // discovery continues either way.
        public void onMtuChanged(BluetoothGatt g,int mtu,int status){h.post(()->{if(g==gatt){CameraService.this.mtu=status==BluetoothGatt.GATT_SUCCESS?mtu:23;g.discoverServices();}});}
        // Each failure along this chain closes the link. The local notification flag and the CCCD
        // descriptor write are both needed before the camera pushes frames, and pairing waits for
        // the descriptor write to succeed.
        public void onServicesDiscovered(BluetoothGatt g,int status){h.post(()->{if(g!=gatt)return;BluetoothGattService s=g.getService(SERVICE);if(status!=BluetoothGatt.GATT_SUCCESS||s==null){note("未找到官方 Osmo 蓝牙服务");closeGatt();return;}tx=s.getCharacteristic(WRITE);BluetoothGattCharacteristic rx=s.getCharacteristic(NOTIFY);if(tx==null||rx==null||!g.setCharacteristicNotification(rx,true)){note("通知通道不可用");closeGatt();return;}BluetoothGattDescriptor d=rx.getDescriptor(CCCD);if(d==null){note("缺少蓝牙通知描述符");closeGatt();return;}if(g.writeDescriptor(d,BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)!=BluetoothStatusCodes.SUCCESS){note("开启通知失败");closeGatt();}});}
        public void onDescriptorWrite(BluetoothGatt g,BluetoothGattDescriptor d,int s){h.post(()->{if(g!=gatt)return;if(s!=BluetoothGatt.GATT_SUCCESS){note("通知配置失败："+s);closeGatt();}else pair();});}
        // On a failed write the whole queue is dropped rather than retried; on success the head is
        // removed and the next chunk is sent.
        public void onCharacteristicWrite(BluetoothGatt g,BluetoothGattCharacteristic c,int status){h.post(()->{if(g!=gatt)return;if(status!=BluetoothGatt.GATT_SUCCESS){note("蓝牙发送失败："+status);writes.clear();writing=false;}else{writes.poll();writing=false;pump();}});}
        // The value is cloned on the Binder thread so the posted task keeps its own copy of the
        // bytes.
        public void onCharacteristicChanged(BluetoothGatt g,BluetoothGattCharacteristic c,byte[] value){byte[] copy=value.clone();h.post(()->{if(g==gatt)parser.receive(copy,CameraService.this::receive);});}};

    /**
     * Each bind returns a fresh LocalBinder, whose get() exposes this running instance to the
     * activity.
     */
    @Override public IBinder onBind(Intent i){return new LocalBinder();}
    /**
     * The wake lock is not reference-counted, so a single releaseWake drops it however many times
     * acquire was called. The tick loop starts here and runs until onDestroy removes all
     * callbacks.
     */
    @Override public void onCreate(){super.onCreate();alive=true;adapter=((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();logs.append(getSharedPreferences("history",MODE_PRIVATE).getString("events","")); lastAddress=getSharedPreferences("camera",MODE_PRIVATE).getString("address",null);((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("control",I18n.message(this,"相机连接与拍摄任务"),NotificationManager.IMPORTANCE_LOW));wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"IntervalVlog:Session");wake.setReferenceCounted(false);h.post(tick);}
    /**
     * startForeground runs before any action so the notification exists within the start window.
     * For MANUAL_REC, manualRecording is cleared again if startClip declined, shown by
     * pendingStart staying false. DISCONNECT shuts down at once when the link is down or no clip
     * needs confirming; otherwise receive calls shutdown after the stop is confirmed.
     */
    @Override public int onStartCommand(Intent i,int f,int id){if(i==null)return START_NOT_STICKY;try{startForeground(1,notification());String a=i.getAction();if("SCAN".equals(a))scan();if("WAKE".equals(a))wakeCamera();if("SLEEP".equals(a))sleepCamera();if("CONNECT".equals(a)){if(auxiliaryActive||captureBusy())note("请先退出观察功能或停止当前拍摄");else connect(i.getStringExtra("address"));}if("REC".equals(a)){if(running)note("请先停止间隔任务");else{manualRecording=false;clipMs=10_000;startClip();}}if("MODE".equals(a))setShootingMode(i.getIntExtra("mode",-1));if("PHOTO".equals(a))takePhoto();if("MANUAL_REC".equals(a)){if(running||captureBusy())note("请先结束当前拍摄");else{manualRecording=true;startClip();if(!pendingStart)manualRecording=false;}}if("STOP".equals(a)){running=false;requestStop(true);}if("RUN".equals(a))begin(i);if("END".equals(a))end("任务已停止");if("DISCONNECT".equals(a)){disconnectAfterStop=true;end("正在退出");if(!ready||!owned&&!pendingStart&&!pendingStop)shutdown();}}catch(Exception e){note("操作失败："+e.getMessage());Log.e("IntervalVlog","command",e);}return START_NOT_STICKY;}
    /**
     * The notification's action button starts this service with END, which stops the task but not
     * the connection.
     */
    Notification notification(){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT),stop=PendingIntent.getService(this,1,new Intent(this,CameraService.class).setAction("END"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,"control").setContentTitle(I18n.message(this,running?"间录 · 定时拍摄进行中":"间录 · 相机连接")).setContentText(I18n.message(this,message)).setSmallIcon(getResources().getIdentifier("ic_notification","drawable",getPackageName())).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,I18n.message(this,"停止任务"),stop).build()).build();}
    /**
     * The log is trimmed once it passes 12000 chars, keeping the last 10000. It is persisted on
     * every call so the history survives restarts, and the notification is refreshed with the new
     * message.
     */
    void note(String value){message=value;String line=String.format(Locale.US,"%tT %s",new Date(),value);logs.append(line).append('\n');if(logs.length()>12000)logs.delete(0,logs.length()-10000);getSharedPreferences("history",MODE_PRIVATE).edit().putString("events",logs.toString()).apply();Log.i("IntervalVlog",value);((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1,notification());}
    /**
     * Countdown is whole seconds to next, clamped to 0 when a clip is overdue.
     */
    String status(){String s=message+"\n"+(sleeping?"相机已休眠":ready?"已配对":"未就绪")+" · 模式 "+mode+" · 状态 "+cameraState; if(battery>=0)s+=" · 相机电量 "+battery+"%"; s+="\n已确认停止 "+completed+" 段（文件需在相机核验）"; return running?s+" · 距下次开录 "+Math.max(0,(next-SystemClock.elapsedRealtime())/1000)+" 秒":s;}
    /**
     * Refused while any capture or mode change is pending. The scan stops itself after 15 s unless
     * a newer scan has bumped scanGeneration: a rescan at 10 s makes the first timeout do nothing.
     */
    void scan(){if(auxiliaryActive){note("请先退出相机观察功能");return;}if(adapter==null||!adapter.isEnabled()){note("请开启手机蓝牙");return;}if(running||captureBusy()||pendingMode>=0){note("先停止拍摄任务，再扫描");return;}stopScan();devices.clear();seenAdvertisements.clear();scanReports=0;scanning=true;int generation=++scanGeneration;note("正在扫描，保持相机开机并关闭 Mimo");adapter.getBluetoothLeScanner().startScan(null,new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),scanCallback);h.postDelayed(()->{if(scanning&&generation==scanGeneration){stopScan();note("扫描结束：收到 "+scanReports+" 条广播 / "+seenAdvertisements.size()+" 台设备，DJI 候选 "+devices.size()+" 台。"+(devices.isEmpty()?"请检查相机无线连接与 Mimo 占用":"请点击相机连接"));}},15000);}
    void stopScan(){if(scanning&&adapter!=null&&adapter.isEnabled())adapter.getBluetoothLeScanner().stopScan(scanCallback);scanning=false;}
    /**
     * connect closes any old link first and arms a 40 s timeout bound to that exact gatt object,
     * so a later connect isn't cut short. wakeCamera sends a 2 s connectable advertisement
     * carrying Advertisement.wakePayload; the 25 s wake lock outlasts the 15 s observation.
     * sleepCamera only marks sleeping after receive sees a zero result for sleepSequence.
     */
    void connect(String address){if(address==null||!BluetoothAdapter.checkBluetoothAddress(address)){note("无效的设备地址");return;}stopScan();closeGatt();lastAddress=address;disconnectAfterStop=false;note("正在建立蓝牙连接");gatt=adapter.getRemoteDevice(address).connectGatt(this,false,callback,BluetoothDevice.TRANSPORT_LE);BluetoothGatt current=gatt;h.postDelayed(()->{if(gatt==current&&!ready){note("连接或配对超时，请检查相机屏幕");closeGatt();}},40000);}    void wakeCamera(){if(auxiliaryActive){note("请先退出相机观察功能");return;}if(waking){note("正在观察唤醒结果，请等待 15 秒");return;}if(running||owned||pendingStart||pendingStop){note("请先结束拍摄任务，再测试唤醒");return;}if(adapter==null||!adapter.isEnabled()){note("请开启手机蓝牙");return;}if(lastAddress==null){note("请先开机连接并配对一次，再测试唤醒");return;}advertiser=adapter.getBluetoothLeAdvertiser();if(advertiser==null){note("手机未提供蓝牙广播功能");return;}stopScan();advertiser.stopAdvertising(wakeCallback);byte[] payload=Advertisement.wakePayload(lastAddress);wake.acquire(25_000);waking=true;wakeBegan=SystemClock.elapsedRealtime();advertiser.startAdvertising(new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).setTimeout(2000).build(),new AdvertiseData.Builder().addManufacturerData(19287,payload).build(),wakeCallback);}    void sleepCamera(){if(auxiliaryActive){note("请先退出相机观察功能");return;}if(waking||running||owned||pendingStart||pendingStop||cameraState==3){note("请先停止录像和任务，再测试休眠");return;}if(!fresh()){note("请先开机连接，并等待相机正常状态");return;}sleepSequence=command(0,26,new byte[]{3});note("已请求受控休眠，等待相机确认");}
    /**
     * A 6-byte controller identity is generated once, stored as 12 hex chars and parsed back two
     * chars per byte; pairingIdentityOverride replaces it when set. The 4-digit code (1000–9999)
     * is shown to the user and written little-endian at payload offset 27.
     */
    void pair(){String persistentIdentity=getSharedPreferences("controller",MODE_PRIVATE).getString("identity",null);if(persistentIdentity==null){byte[] random=new byte[6];new SecureRandom().nextBytes(random);/* locally administered unicast address */random[0]=(byte)((random[0]&0xFC)|0x02);StringBuilder text=new StringBuilder();for(byte value:random)text.append(String.format("%02X",value));persistentIdentity=text.toString();getSharedPreferences("controller",MODE_PRIVATE).edit().putString("identity",persistentIdentity).apply();}byte[] mac=new byte[6];for(int i=0;i<6;i++)mac[i]=(byte)Integer.parseInt(persistentIdentity.substring(i*2,i*2+2),16);if(pairingIdentityOverride!=null)mac=pairingIdentityOverride.clone();byte[] p=new byte[33];Protocol.put(p,0,0x12345678L,4);p[4]=6;System.arraycopy(mac,0,p,5,6);int code=new Random().nextInt(9000)+1000;p[26]=0;Protocol.put(p,27,code,2);note("请确认相机配对提示，验证码 "+code);command(0,25,p);}
    /**
     * Post-increments sequence and masks to 16 bits, so 65536 goes out as 0; the returned value is
     * what receive compares against responses.
     */
    int command(int set,int id,byte[] payload){int sent=sequence++&0xffff;send(Protocol.frame(2,sent,set,id,payload));return sent;}
    /**
     * Chunks are mtu-3 bytes but at least 20; with MTU 185 a 300-byte frame goes out as 182+118,
     * and at MTU 23 a 40-byte frame as 20+20.
     */
    void send(byte[] frame){if(gatt==null||tx==null)return;int size=Math.max(20,mtu-3);for(int o=0;o<frame.length;o+=size)writes.add(Arrays.copyOfRange(frame,o,Math.min(frame.length,o+size)));pump();}
    /**
     * Chooses acknowledged writes when the characteristic supports them, else no-response. If the
     * system rejects the write, the in-flight flag resets and all queued chunks are discarded.
     */
    void pump(){if(writing||writes.isEmpty()||gatt==null||tx==null)return;int type=(tx.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE)!=0?BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;writing=true;if(gatt.writeCharacteristic(tx,writes.peek(),type)!=BluetoothStatusCodes.SUCCESS){writing=false;writes.clear();note("发送队列被系统拒绝");}}
    /**
     * Replies are matched to the request by sequence: mode (0x1d/4), photo and record (0x1d/3) and
     * sleep (0/26). A non-response 0/25 frame is the camera's pairing request, answered by echoing
     * its sequence with a 0x20-flagged frame; only then do ready and the saved address take
     * effect. Status pushes (0x1d/2) update mode and state, confirm pending mode and photo,
     * promote pendingStart to owned once state 3 appears, and settle a stop when state leaves 3. A
     * stop counts as completed only if it was pending while owned.
     */
    void receive(byte[] frame){/* sequence at 8, command set at 12, command id at 13; payload excludes the 4-byte trailer */int set=frame[12]&255,id=frame[13]&255,seq=Protocol.u16(frame,8);boolean response=(frame[3]&0x20)!=0;byte[] payload=Arrays.copyOfRange(frame,14,frame.length-4); if(set==0x1d&&id==4&&response&&seq==modeSequence&&payload.length>0&&payload[0]!=0){pendingMode=-1;note("相机拒绝模式切换："+(payload[0]&255));return;}if(set==0x1d&&id==3&&response&&seq==photoSequence&&payload.length>0){if(payload[0]!=0){pendingPhoto=false;note("拍照失败："+(payload[0]&255));releaseWake();}else note("相机已接受拍照请求，等待状态确认");return;}if(set==0&&id==26&&response&&seq==sleepSequence&&payload.length>0){sleepSequence=-1;if(payload[0]==0){sleeping=true;lastStatus=0;note("相机已确认休眠；保留蓝牙连接，请点唤醒测试");}else note("相机拒绝休眠："+(payload[0]&255));return;}if(set==0&&id==25){if(response){if(payload.length>=5&&payload[4]!=0){note("相机拒绝连接："+(payload[4]&255));closeGatt();}return;}if(payload.length<29||payload[26]!=2){note("收到未知的配对帧");return;} if(Protocol.u16(payload,27)!=0){note("用户在相机上拒绝了配对");closeGatt();running=false;releaseWake();return;} if(Protocol.u32(payload,0)!=0xFF33L){note("设备不是 Action 4，停止连接");closeGatt();return;} byte[] result=new byte[9];Protocol.put(result,0,0x12345678L,4);send(Protocol.frame(0x20,seq,0,0x19,result));ready=true;sleeping=false;getSharedPreferences("camera",MODE_PRIVATE).edit().putString("address",lastAddress).apply();note("Action 4 配对成功，正在读取状态");command(0,0,new byte[0]);command(0x1d,5,new byte[]{3,0x14,0,0,0,0});return;} if(set==0&&id==0&&response){note("设备版本："+new String(payload,StandardCharsets.UTF_8).replace('\0',' '));return;} if(set==0x1d&&id==3&&response&&payload.length>0&&seq==stopSequence&&payload[0]==0)stopAck=true; if(set==0x1d&&id==3&&response&&payload.length>0&&payload[0]!=0&&(seq==startSequence||seq==stopSequence)){running=false;if(seq==stopSequence){pendingStop=false;stopFault=true;note("停止录像失败（"+(payload[0]&255)+"），请立即在相机上确认并手动停止");}else{pendingStart=false;manualRecording=false;note("开始录像失败，返回码 "+(payload[0]&255));}releaseWake();return;} if(set==0x1d&&id==2&&!response&&payload.length>=7){if(payload.length>28&&payload[28]==3){if(!sleeping)note("相机状态报告休眠");sleeping=true;lastStatus=0;return;}if(sleeping&&!waking)return;sleeping=false;mode=payload[0]&255;cameraState=payload[1]&255;lastStatus=SystemClock.elapsedRealtime();resolution=payload[2]&255;fps=payload[3]&255;eis=payload[4]&255;if(payload.length>=19)freeMb=Protocol.u32(payload,15);if(payload.length>=27)remainingSeconds=Protocol.u32(payload,23);if(pendingMode==mode){pendingMode=-1;note(mode==5?"已确认切换到拍照模式":"已确认切换到普通视频模式");}if(pendingPhoto&&mode==5){if(cameraState==3)photoObserved=true;else if(photoObserved&&(cameraState==0||cameraState==1)){pendingPhoto=false;photoCount++;note("已确认完成拍照，请在相机相册核验");releaseWake();}}if(payload.length>37)battery=payload[37]&255;if(payload.length>30)hot=payload[30]&255;if(pendingStart&&mode==1&&cameraState==3){pendingStart=false;owned=true;recordUntil=manualRecording?Long.MAX_VALUE:lastStatus+clipMs;note(manualRecording?"已确认开始手动录像":"已确认开始录像");}if(((pendingStop&&stopAck)||(owned&&!pendingStop))&&cameraState!=3&&!pendingStart){boolean fault=pendingStop||stopFault;if(pendingStop&&owned)completed++;pendingStop=false;owned=false;stopFault=false;manualRecording=false;if(!fault)running=false;note(fault?"已确认停止录像，片段待在 SD 卡核验":"相机已结束录像，任务已暂停");if(!running)releaseWake();if(disconnectAfterStop)shutdown();}}}
    /**
     * True only while paired, awake, and the last status arrived within the past 5000 ms.
     */
    boolean fresh(){return ready&&!sleeping&&SystemClock.elapsedRealtime()-lastStatus<5000;}
    boolean captureBusy(){return owned||pendingStart||pendingStop||pendingPhoto||stopFault;}
    /**
     * Configuration requires a fresh status with the camera in state 0 or 1 and nothing pending.
     */
    boolean canConfigure(){return fresh()&&!auxiliaryActive&&!running&&!captureBusy()&&pendingMode<0&&(cameraState==0||cameraState==1);}
    /**
     * pendingMode is cleared when a status reports that mode, or by the tick loop after 8 s.
     */
    void setShootingMode(int newMode){if(!canConfigure()){note("请先结束拍摄任务，并等待相机待机");return;}if(newMode!=1&&newMode!=5){note("当前只开放普通视频与拍照模式");return;}byte[] payload=new byte[9];Protocol.put(payload,0,0xFF33L,4);payload[4]=(byte)newMode;pendingMode=newMode;modeAt=SystemClock.elapsedRealtime();modeSequence=command(0x1d,4,payload);note("正在请求切换拍摄模式");}
    /**
     * The photo is confirmed once status shows state 3 and then 0 or 1 while in mode 5. The 20 s
     * wake lock outlasts the 15 s tick timeout.
     */
    void takePhoto(){if(!canConfigure()||mode!=5){note("请先切换到拍照模式，并等待相机待机");return;}pendingPhoto=true;photoObserved=false;photoAt=SystemClock.elapsedRealtime();wake.acquire(20_000);photoSequence=command(0x1d,3,recordPayload(0));note("正在请求拍摄一张照片");}
    /**
     * Outside a running task, the wake lock covers 12 h for manual recording or 30 s for a single
     * clip. recordPayload builds the 9-byte record command, with 0 used to start and 1 to stop.
     */
    void startClip(){if(auxiliaryActive){note("请先退出相机观察功能");return;}if(!fresh()||mode!=1||(cameraState!=0&&cameraState!=1)){note("请连接相机，切到普通视频模式，并等待待机状态");return;}if(captureBusy()||pendingMode>=0)return;if(!running)wake.acquire(manualRecording?12L*3_600_000:30_000);pendingStart=true;commandAt=SystemClock.elapsedRealtime();startSequence=command(0x1d,3,recordPayload(0));note("正在请求开始录像");}    byte[] recordPayload(int action){byte[] p=new byte[9];Protocol.put(p,0,0xFF33L,4);p[4]=(byte)action;return p;}
    /**
     * force sends a stop even when this service didn't start the clip. An unconfirmed stop is
     * resent by the tick loop every 5 s with a new sequence; without a link, a clip of this service
     * is left pending its stop, which the tick loop sends once the link is back.
     */
    void requestStop(boolean force){if(!ready){note("未连接：请在相机上确认是否需要手动停止录像");if(owned||pendingStart){pendingStart=false;pendingStop=true;stopAck=false;stopAt=SystemClock.elapsedRealtime();}if(!running)releaseWake();return;}if(!force&&!owned&&!pendingStart)return;stopFault=false;stopAck=false;pendingStop=true;pendingStart=false;stopAt=SystemClock.elapsedRealtime();stopSequence=command(0x1d,3,recordPayload(1));note("正在请求停止录像");}
    /**
     * Example: interval 30, clip 25 is rejected because 30 < 25+10. Setting next to now makes the
     * first clip start on the next tick, and the wake lock spans the task plus one minute.
     */
    void begin(Intent i){if(auxiliaryActive){note("请先退出相机观察功能，再启动定时任务");return;}if(running||captureBusy()||pendingMode>=0){note("已有拍摄或任务，请先停止");return;}manualRecording=false;long interval=i.getLongExtra("interval",300),clip=i.getLongExtra("clip",10),total=i.getLongExtra("total",120);if(interval<30||interval>3600||clip<1||clip>60||interval<clip+10||total<1||total>720){note("参数范围：间隔 30–3600 秒，片段 1–60 秒，总时长 1–720 分钟，间隔至少比片段长 10 秒");return;}if(!fresh()||mode!=1||(cameraState!=0&&cameraState!=1)){note("相机未就绪，请先连接并切到普通视频模式");return;}PowerManager power=(PowerManager)getSystemService(POWER_SERVICE);if(!power.isIgnoringBatteryOptimizations(getPackageName())){note("请先打开「后台电池设置」允许此拍摄任务不受电池优化限制");return;}intervalMs=interval*1000;clipMs=clip*1000;next=SystemClock.elapsedRealtime();until=next+total*60_000;completed=0;running=true;getSharedPreferences("task",MODE_PRIVATE).edit().putLong("interval",interval).putLong("clip",clip).putLong("total",total).apply();wake.acquire(total*60_000+60_000);note("间隔任务已开始：每 "+interval+" 秒录 "+clip+" 秒，共 "+total+" 分钟；请保持相机开机");}
    /**
     * A clip in progress is stopped first, and its confirmation in receive releases the wake lock.
     */
    void end(String reason){running=false;note(reason);if(owned||pendingStart)requestStop(false);else if(!pendingStop)releaseWake();}
    void releaseWake(){if(wake!=null&&wake.isHeld())wake.release();}
    /**
     * Clears link state and the write queue before disconnecting. gatt is nulled first, so late
     * callbacks from the old object fail the g==gatt checks.
     */
    void closeGatt(){ready=false;lastStatus=0;mode=-1;cameraState=-1;battery=-1;hot=0;tx=null;mtu=23;writes.clear();writing=false;parser.reset();if(gatt!=null){BluetoothGatt current=gatt;gatt=null;current.disconnect();current.close();}}
    /**
     * Stops the foreground state and then the service itself after closing the link and releasing
     * the wake lock.
     */
    void shutdown(){running=false;stopScan();closeGatt();releaseWake();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
    /**
     * Reconnects are throttled to one per 10 s. Missed slots are skipped, not replayed: with a
     * 300000 ms interval and next 700000 ms overdue, next advances three steps to land 200000 ms
     * in the future. Any exception stops the task, but the loop still reschedules itself.
     */
    final Runnable tick=new Runnable(){public void run(){long now=SystemClock.elapsedRealtime();try{if(running&&now>=until)end("到达任务结束时间");if(pendingMode>=0&&now-modeAt>8_000){pendingMode=-1;note("模式切换未确认，请查看相机");}if(pendingPhoto&&now-photoAt>15_000){pendingPhoto=false;note("拍照完成状态未确认，请在相机上检查");releaseWake();}if(running&&(hot>=2||(battery>=0&&battery<=5)))end("相机温度或电量异常，任务停止");if(pendingStart&&now-commandAt>10_000)end("开录状态超时，已请求停止，请检查相机");if((running||owned||pendingStart||pendingStop)&&gatt==null&&!disconnectAfterStop&&lastAddress!=null&&now>=reconnectAt){reconnectAt=now+10000;connect(lastAddress);} if(owned&&!pendingStop&&!stopFault&&now>=recordUntil)requestStop(false); if(pendingStop&&ready&&now-stopAt>5000){stopAt=now;stopAck=false;stopSequence=command(0x1d,3,recordPayload(1));note("停止状态尚未确认，正在重试");}if(running&&now>=next&&!owned&&!pendingStart&&!pendingStop&&fresh()){ while(next<=now)next+=intervalMs;startClip(); }}catch(Exception e){running=false;note("任务错误："+e.getMessage());releaseWake();}h.postDelayed(this,250);}};
    /**
     * Removing all handler callbacks stops the tick loop and every pending timeout before the link
     * is closed.
     */
    @Override public void onDestroy(){alive=false;h.removeCallbacksAndMessages(null);if(advertiser!=null)advertiser.stopAdvertising(wakeCallback);stopScan();closeGatt();releaseWake();super.onDestroy();}
    final class LocalBinder extends Binder { CameraService get(){return CameraService.this;}}
}
