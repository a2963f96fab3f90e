/*
 * Runs as an instrumentation test that re-pairs the app's camera service using the phone's public
 * Bluetooth address, puts the camera to sleep, and then broadcasts a wake advertisement from that
 * same address. Afterwards it checks whether the camera's normal status returns. The steps run in
 * a fixed order: first establish the advertising set and read its address, then bind the service,
 * pair, sleep, send the wake broadcast and reconnect. Callback threads write the volatile fields,
 * and the test thread waits on the latches or polls. All outcomes go into a Bundle passed to
 * finish.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class WakeCycleCheck extends Instrumentation {
    /**
     * These start at sentinel values. wakeEnableStatus stays -999 if advertising is never
     * re-enabled after the wake request.
     */
    volatile AdvertisingSet set;
    volatile String ownAddress;
    volatile int status=-1,addressType=-1,wakeEnableStatus=-999;
    volatile boolean wakeRequested=false;
    volatile CameraService service;
    final CountDownLatch addressReady=new CountDownLatch(1);
    final CountDownLatch bound=new CountDownLatch(1);
    final ServiceConnection connection=new ServiceConnection(){
        @Override public void onServiceConnected(ComponentName name,IBinder binder){
            service=((CameraService.LocalBinder)binder).get();bound.countDown();
        }
        @Override public void onServiceDisconnected(ComponentName name){service=null;}
    };

    /**
     * Instrumentation.start launches a new thread that runs onStart, so the blocking waits below
     * never run on the main thread.
     */
    @Override public void onCreate(Bundle arguments){super.onCreate(arguments);start();}

    /**
     * Polls every 100 ms until the deadline and then checks once more. On timeout it returns false
     * rather than throwing.
     */
    boolean await(BooleanSupplier condition,int seconds) throws Exception {
        long deadline=SystemClock.elapsedRealtime()+seconds*1000L;
        while(SystemClock.elapsedRealtime()<deadline){if(condition.getAsBoolean())return true;Thread.sleep(100);}
        return condition.getAsBoolean();
    }

    @Override public void onStart(){
        // This local flag shadows the bound latch field, which is why the latch is reached as
        // this.bound below.
        Bundle result=new Bundle();boolean bound=false;UiAutomation automation=null;
        BluetoothLeAdvertiser advertiser=null;
        AdvertisingSetCallback callback=new AdvertisingSetCallback(){
            @Override public void onAdvertisingSetStarted(AdvertisingSet advertisingSet,int txPower,int startStatus){
                status=startStatus;set=advertisingSet;
                // On failure, or if the reflective call throws, the latch is released at once so
                // the caller stops waiting and fails its check.
                if(startStatus==ADVERTISE_SUCCESS){
                    // Hidden API; the address arrives through onOwnAddressRead
                    try{advertisingSet.getClass().getMethod("getOwnAddress").invoke(advertisingSet);}
                    catch(Exception error){addressReady.countDown();}
                }else addressReady.countDown();
            }
            @Override public void onOwnAddressRead(AdvertisingSet advertisingSet,int type,String address){
                addressType=type;ownAddress=address;addressReady.countDown();
            }
            @Override public void onAdvertisingEnabled(AdvertisingSet advertisingSet,boolean enabled,int reason){
                // Ignores the enable that happens when the set first starts and records only the
                // enable requested for the wake.
                if(wakeRequested&&enabled)wakeEnableStatus=reason;
            }
        };
        try{
            automation=getUiAutomation(UiAutomation.FLAG_DONT_USE_ACCESSIBILITY);
            // These permissions are adopted from the shell for the whole run and dropped in
            // finally.
            automation.adoptShellPermissionIdentity("android.permission.BLUETOOTH_PRIVILEGED","android.permission.BLUETOOTH_ADVERTISE","android.permission.BLUETOOTH_CONNECT");
            Context target=getTargetContext();
            String address=target.getSharedPreferences("camera",Context.MODE_PRIVATE).getString("address",null);
            // A missing stored address means the app has no camera to target, and the run ends
            // with an error.
            if(address==null)throw new IllegalStateException("No paired camera address");
            advertiser=target.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser();
            // An interval of 160 units of 0.625 ms gives 100 ms.
            AdvertisingSetParameters.Builder builder=new AdvertisingSetParameters.Builder().setLegacyMode(true).setConnectable(true)
                    .setScannable(true).setInterval(160).setTxPowerLevel(1);
            // Hidden API: advertise with the public (type 0) identity address
            builder.getClass().getMethod("setOwnAddressType",int.class).invoke(builder,0);
            // A duration of 200, counted in 10 ms units, limits this broadcast to 2 s.
            advertiser.startAdvertisingSet(builder.build(),new AdvertiseData.Builder().addManufacturerData(19287,Advertisement.wakePayload(address)).build(),null,null,null,200,0,callback);
            // Requires a successful start, an address read back, and address type 0. Any other
            // outcome aborts the run.
            if(!(addressReady.await(10,TimeUnit.SECONDS)&&status==AdvertisingSetCallback.ADVERTISE_SUCCESS&&ownAddress!=null&&addressType==0))
                throw new IllegalStateException("Public advertiser not established: "+status+" / "+addressType);
            // Advertising is disabled right away, but the same set is kept so the wake later uses
            // the identical address.
            runOnMainSync(()->set.enableAdvertising(false,0,0));
            bound=target.bindService(new Intent(target,CameraService.class),connection,Context.BIND_AUTO_CREATE);
            if(!bound||!this.bound.await(10,TimeUnit.SECONDS))throw new IllegalStateException("Controller service unavailable");
            // Splits "12:34:..." into bytes in text order, giving 0x12, 0x34 and so on. Fewer than
            // six parts throws and ends up as an error.
            byte[] identity=new byte[6];String[] parts=ownAddress.split(":");for(int index=0;index<6;index++)identity[index]=(byte)Integer.parseInt(parts[index],16);
            // The service is touched only on the main thread. The 180 s wake lock covers the waits
            // that follow, which total about 123 s.
            runOnMainSync(()->{service.pairingIdentityOverride=identity;service.wake.acquire(180_000L);service.note("ADB 受控测试：使用公共地址身份重新配对，请确认相机提示");service.connect(address);});
            // A one-element array carries the result out of the main-thread lambda, because
            // lambdas cannot assign captured locals.
            if(!await(()->{boolean[] fresh={false};runOnMainSync(()->fresh[0]=service!=null&&service.fresh());return fresh[0];},60))throw new IllegalStateException("Camera pairing or normal status timed out; camera must be awake");
            result.putBoolean("paired_with_public_identity",true);
            runOnMainSync(()->service.sleepCamera());
            if(!await(()->{boolean[] sleeping={false};runOnMainSync(()->sleeping[0]=service!=null&&service.sleeping);return sleeping[0];},15))throw new IllegalStateException("Sleep was not acknowledged");
            result.putBoolean("sleep_confirmed",true);Thread.sleep(3_000L);
            // Setting wakeRequested before re-enabling means the callback records this enable. The
            // 200 duration again limits the broadcast to 2 s.
            runOnMainSync(()->{wakeRequested=true;service.waking=true;service.wakeBegan=SystemClock.elapsedRealtime();service.note("ADB 受控测试：同一公共地址发送唤醒广播，静候 15 秒");set.enableAdvertising(true,200,0);});
            Thread.sleep(15_000L);
            result.putInt("wake_advertising_enable_status",wakeEnableStatus);
            runOnMainSync(()->{service.waking=false;service.note("ADB 受控测试：观察期结束，检查正常状态");service.connect(address);});
            // A false result is recorded but does not count as an error.
            boolean verified=await(()->{boolean[] fresh={false};runOnMainSync(()->fresh[0]=service!=null&&service.fresh());return fresh[0];},30);
            result.putBoolean("normal_camera_status_after_wake",verified);result.putInt("actual_address_type",addressType);
            result.putString("result",verified?"Normal camera status restored after controlled wake attempt":"No normal camera status after controlled wake attempt");
        }catch(Throwable error){result.putString("error",error.toString());}
        finally{
            // Cleanup runs whether or not the steps succeeded, clearing the identity override,
            // closing GATT and releasing the wake lock.
            if(service!=null)runOnMainSync(()->{service.pairingIdentityOverride=null;service.waking=false;service.closeGatt();service.releaseWake();});
            if(advertiser!=null)try{advertiser.stopAdvertisingSet(callback);}catch(Exception error){}
            if(bound)getTargetContext().unbindService(connection);
            if(automation!=null)automation.dropShellPermissionIdentity();
        }
        // Only a recorded exception yields RESULT_CANCELED.
        finish(result.containsKey("error")?Activity.RESULT_CANCELED:Activity.RESULT_OK,result);
    }
}
