/*
 * Defines a Binder IPC contract for a monitoring service: clients register measure and dimension
 * sets, commit alarm, counter, offline counter and stat values, mark spans with begin/end calls,
 * and tune sampling, statistics intervals and uploads. Stub is the service-side base class; its
 * onTransact unpacks each incoming Parcel and calls the matching abstract method. Proxy is the
 * client side; it packs arguments into a Parcel, sends them under a numeric transaction code and
 * reads the reply. asInterface chooses between them, returning the local object inside one process
 * and a Proxy across processes, and both sides must write and read every argument in the same
 * order under the same code and descriptor.
 */
package com.alibaba.appmonitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.mtl.appmonitor.Transaction;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

/**
 * Any of these methods may be called through a Proxy across processes, so each declares
 * RemoteException; the Proxy versions throw it when the binder call fails or when readException
 * rethrows an error reported by the service side.
 */
public abstract interface IAppMonitorAidlInterface
  extends IInterface
{
  /**
   * Across processes the boolean answer travels as an int in the reply, and any nonzero value
   * reads back as true; sent under code 22.
   */
  public abstract boolean alarm_checkSampled(String module, String monitorPoint)
    throws RemoteException;
  
  /**
   * Sends four strings under code 25 in the order module, monitorPoint, errorCode, errorMsg; the
   * Stub reads them back in that same order, so reordering parameters on one side alone would
   * silently swap the values the service sees.
   */
  public abstract void alarm_commitFail1(String module, String monitorPoint, String errorCode, String errorMsg)
    throws RemoteException;
  
  /**
   * Same layout as alarm_commitFail1 with an extra arg string placed third, before errorCode, sent
   * under code 26.
   */
  public abstract void alarm_commitFail2(String module, String monitorPoint, String arg, String errorCode, String errorMsg)
    throws RemoteException;
  
  /**
   * Carries only module and monitorPoint under code 23; nothing comes back except the exception
   * header.
   */
  public abstract void alarm_commitSuccess1(String module, String monitorPoint)
    throws RemoteException;
  
  /**
   * Like alarm_commitSuccess1 with arg sent as the third string, under code 24.
   */
  public abstract void alarm_commitSuccess2(String module, String monitorPoint, String arg)
    throws RemoteException;
  
  /**
   * The int is passed through unchanged; neither Proxy nor Stub checks its range, so any
   * validation is left to the implementation.
   */
  public abstract void alarm_setSampling(int sampling)
    throws RemoteException;
  
  /**
   * Sent as a single int under code 20, with no range check on either side.
   */
  public abstract void alarm_setStatisticsInterval(int interval)
    throws RemoteException;
  
  /**
   * Counter counterpart of alarm_checkSampled, using code 13 and the same int-encoded boolean
   * reply.
   */
  public abstract boolean counter_checkSampled(String module, String monitorPoint)
    throws RemoteException;
  
  /**
   * Sends module, monitorPoint and then the double under code 14; the double is written after both
   * strings and must be read after them.
   */
  public abstract void counter_commit1(String module, String monitorPoint, double value)
    throws RemoteException;
  
  /**
   * Adds an arg string between monitorPoint and value, under code 15.
   */
  public abstract void counter_commit2(String module, String monitorPoint, String arg, double value)
    throws RemoteException;
  
  public abstract void counter_setSampling(int sampling)
    throws RemoteException;
  
  public abstract void counter_setStatisticsInterval(int interval)
    throws RemoteException;
  
  /**
   * Takes no arguments, so the request holds only the interface token; sent under code 1.
   */
  public abstract void destroy()
    throws RemoteException;
  
  /**
   * Uses code 18 and the same int-encoded boolean reply as the other checkSampled calls.
   */
  public abstract boolean offlinecounter_checkSampled(String module, String monitorPoint)
    throws RemoteException;
  
  /**
   * Code 19; strings first and then the double, as in counter_commit1.
   */
  public abstract void offlinecounter_commit(String module, String monitorPoint, double value)
    throws RemoteException;
  
  public abstract void offlinecounter_setSampling(int sampling)
    throws RemoteException;
  
  public abstract void offlinecounter_setStatisticsInterval(int interval)
    throws RemoteException;
  
  /**
   * The MeasureSet goes out behind a presence flag and may be null; after the call the Stub writes
   * its copy back and the Proxy feeds it into the caller's object, so the argument is in-out.
   */
  public abstract void register1(String module, String monitorPoint, MeasureSet measures)
    throws RemoteException;
  
  /**
   * Same as register1 with isCommitDetail sent as an int, 1 for true and 0 for false, after the
   * MeasureSet.
   */
  public abstract void register2(String module, String monitorPoint, MeasureSet measures, boolean isCommitDetail)
    throws RemoteException;
  
  /**
   * Sends two optional parcelables, measures then dimensions, each behind its own presence flag,
   * and receives both back in that order.
   */
  public abstract void register3(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions)
    throws RemoteException;
  
  /**
   * Combines register3's two in-out parcelables with register2's trailing boolean, under code 9.
   */
  public abstract void register4(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions, boolean isCommitDetail)
    throws RemoteException;
  
  public abstract void setSampling(int sampling)
    throws RemoteException;
  
  public abstract void setStatisticsInterval1(int interval)
    throws RemoteException;
  
  /**
   * eventType is written before interval and the Stub reads them in that order, so a call with
   * eventType 2 and interval 300 reaches the service as (2, 300).
   */
  public abstract void setStatisticsInterval2(int eventType, int interval)
    throws RemoteException;
  
  /**
   * Carries module, monitorPoint and measureName as three strings under code 27; stat_end uses the
   * same three strings under code 28.
   */
  public abstract void stat_begin(String module, String monitorPoint, String measureName)
    throws RemoteException;
  
  public abstract boolean stat_checkSampled(String module, String monitorPoint)
    throws RemoteException;
  
  public abstract void stat_commit1(String module, String monitorPoint, double value)
    throws RemoteException;
  
  /**
   * The DimensionValueSet is optional and in-out, and the double follows it in the request, so the
   * Stub must finish reading the set before it reads the value.
   */
  public abstract void stat_commit2(String module, String monitorPoint, DimensionValueSet dimensionValues, double value)
    throws RemoteException;
  
  /**
   * Both value sets are optional, written dimensions first and measures second, and each is
   * returned to the caller in that same order.
   */
  public abstract void stat_commit3(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues)
    throws RemoteException;
  
  public abstract void stat_end(String module, String monitorPoint, String measureName)
    throws RemoteException;
  
  public abstract void stat_setSampling(int sampling)
    throws RemoteException;
  
  public abstract void stat_setStatisticsInterval(int interval)
    throws RemoteException;
  
  /**
   * The Transaction comes first behind its presence flag, then measureName; the Transaction is
   * in-out, so the body the service writes back is read into the caller's object.
   */
  public abstract void transaction_begin(Transaction transaction, String measureName)
    throws RemoteException;
  
  /**
   * Mirrors transaction_begin under code 36 with the same argument layout.
   */
  public abstract void transaction_end(Transaction transaction, String measureName)
    throws RemoteException;
  
  /**
   * No arguments beyond the token; sent under code 2.
   */
  public abstract void triggerUpload()
    throws RemoteException;
  
  /**
   * Three strings then three doubles in the order min, max, defaultValue; a call with (1.0, 100.0,
   * 0.0) reaches the service as min 1.0, max 100.0 and default 0.0 only because the Stub reads the
   * doubles in that same order.
   */
  public abstract void updateMeasure(String module, String monitorPoint, String measureName, double min, double max, double defaultValue)
    throws RemoteException;
  
  /**
   * Service-side base: an implementation extends Stub, supplies the abstract methods and hands the
   * object out as its IBinder; calls from other processes arrive through onTransact.
   */
  public static abstract class Stub
    extends Binder
    implements IAppMonitorAidlInterface
  {
    /**
     * Token written first in every request and checked by enforceInterface on receipt; the methods
     * here repeat the text as a literal, so all copies must stay identical or every call is
     * rejected.
     */
    private static final String DESCRIPTOR = "com.alibaba.appmonitor.IAppMonitorAidlInterface";
    /**
     * Transaction codes; each value must equal the literal case label in onTransact and the
     * literal passed to transact in the matching Proxy method, and no two methods may share a
     * code.
     */
    static final int TRANSACTION_alarm_checkSampled = 22;
    static final int TRANSACTION_alarm_commitFail1 = 25;
    static final int TRANSACTION_alarm_commitFail2 = 26;
    static final int TRANSACTION_alarm_commitSuccess1 = 23;
    static final int TRANSACTION_alarm_commitSuccess2 = 24;
    static final int TRANSACTION_alarm_setSampling = 21;
    static final int TRANSACTION_alarm_setStatisticsInterval = 20;
    static final int TRANSACTION_counter_checkSampled = 13;
    static final int TRANSACTION_counter_commit1 = 14;
    static final int TRANSACTION_counter_commit2 = 15;
    static final int TRANSACTION_counter_setSampling = 12;
    static final int TRANSACTION_counter_setStatisticsInterval = 11;
    static final int TRANSACTION_destroy = 1;
    static final int TRANSACTION_offlinecounter_checkSampled = 18;
    static final int TRANSACTION_offlinecounter_commit = 19;
    static final int TRANSACTION_offlinecounter_setSampling = 17;
    static final int TRANSACTION_offlinecounter_setStatisticsInterval = 16;
    static final int TRANSACTION_register1 = 6;
    static final int TRANSACTION_register2 = 7;
    static final int TRANSACTION_register3 = 8;
    static final int TRANSACTION_register4 = 9;
    static final int TRANSACTION_setSampling = 3;
    static final int TRANSACTION_setStatisticsInterval1 = 4;
    static final int TRANSACTION_setStatisticsInterval2 = 5;
    static final int TRANSACTION_stat_begin = 27;
    static final int TRANSACTION_stat_checkSampled = 31;
    static final int TRANSACTION_stat_commit1 = 32;
    static final int TRANSACTION_stat_commit2 = 33;
    static final int TRANSACTION_stat_commit3 = 34;
    static final int TRANSACTION_stat_end = 28;
    static final int TRANSACTION_stat_setSampling = 30;
    static final int TRANSACTION_stat_setStatisticsInterval = 29;
    static final int TRANSACTION_transaction_begin = 35;
    static final int TRANSACTION_transaction_end = 36;
    static final int TRANSACTION_triggerUpload = 2;
    static final int TRANSACTION_updateMeasure = 10;
    
    /**
     * attachInterface records this object under the descriptor so that queryLocalInterface on this
     * binder returns it, which is what lets asInterface skip the Proxy inside one process.
     */
    public Stub()
    {
      attachInterface(this, "com.alibaba.appmonitor.IAppMonitorAidlInterface");
    }
    
    /**
     * Turns a raw IBinder into the interface: null in gives null out, a binder owned by this
     * process yields the Stub itself, and any other binder is wrapped in a new Proxy.
     */
    public static IAppMonitorAidlInterface asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // Returns the object attached under this descriptor when the binder lives in this process;
      // for a binder from another process this is null.
      IInterface localInterface = binder.queryLocalInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
      // The instanceof check keeps a local object registered under the same descriptor but not
      // implementing this interface from being cast; such an object falls through to the Proxy
      // path.
      if ((localInterface != null) && ((localInterface instanceof IAppMonitorAidlInterface))) {
        return (IAppMonitorAidlInterface)localInterface;
      }
      // A new Proxy is made on each call for a remote binder, so callers that want one instance
      // should keep the result.
      return new Proxy(binder);
    }
    
    /**
     * The Stub is its own binder object, so it can be handed out directly.
     */
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Dispatches by code; each branch checks the token, reads arguments in the exact order the
     * Proxy wrote them, calls the implementation, writes the no-exception header and then any
     * returned values, and returns true to mark the call handled.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Shared by the boolean arguments of register2 and register4; it starts false on every call
      // because each call enters onTransact afresh.
      boolean bool = false;
      switch (code)
      {
      default: 
        // Codes not listed here fall through to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
      // Descriptor query: the reply is just the descriptor string, with no token check and no
      // exception header.
      case 1598968902: 
        reply.writeString("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        return true;
      case 1: 
        // Fails the call if the request's first entry is not this descriptor, so a client built
        // for another interface cannot be dispatched here.
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        destroy();
        // Writes the header that the Proxy's readException consumes; it must precede any result
        // data because the Proxy reads it first.
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        triggerUpload();
        reply.writeNoException();
        return true;
      case 3: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // Java evaluates arguments left to right, so in the multi-argument calls below the read
        // calls run in wire order, which is what keeps them matched to the Proxy's writes.
        setSampling(data.readInt());
        reply.writeNoException();
        return true;
      case 4: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        setStatisticsInterval1(data.readInt());
        reply.writeNoException();
        return true;
      case 5: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // The first int is eventType and the second is interval.
        setStatisticsInterval2(data.readInt(), data.readInt());
        reply.writeNoException();
        return true;
      case 6: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        String module = data.readString();
        String monitorPoint = data.readString();
        MeasureSet measures = null;
        // Presence flag written by the Proxy: 0 means the caller passed null, any other value
        // means a MeasureSet body follows and is rebuilt through its CREATOR.
        if (data.readInt() != 0) {
          measures = MeasureSet.CREATOR.createFromParcel(data);
        }
        register1(module, monitorPoint, measures);
        reply.writeNoException();
        // The set goes back after the exception header so the caller sees any change; the second
        // writeToParcel argument, 1, is the platform's return-value write flag, and a null set is
        // answered with 0 alone.
        if (measures != null)
        {
          reply.writeInt(1);
          measures.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 7: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        String module = data.readString();
        String monitorPoint = data.readString();
        MeasureSet measures = null;
        if (data.readInt() != 0) {
          measures = MeasureSet.CREATOR.createFromParcel(data);
        }
        // Any nonzero int is read as true, matching the 1 or 0 the Proxy writes.
        if (data.readInt() != 0) {
          bool = true;
        }
        register2(module, monitorPoint, measures, bool);
        reply.writeNoException();
        if (measures != null)
        {
          reply.writeInt(1);
          measures.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 8: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        String module = data.readString();
        String monitorPoint = data.readString();
        MeasureSet measures = null;
        if (data.readInt() != 0) {
          measures = MeasureSet.CREATOR.createFromParcel(data);
        }
        DimensionSet dimensions = null;
        if (data.readInt() != 0) {
          dimensions = DimensionSet.CREATOR.createFromParcel(data);
        }
        register3(module, monitorPoint, measures, dimensions);
        reply.writeNoException();
        // Measures are written back before dimensions; the Proxy reads the two flags in that
        // order, so swapping them here would hand each body to the wrong object.
        if (measures != null)
        {
          reply.writeInt(1);
          measures.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        if (dimensions != null)
        {
          reply.writeInt(1);
          dimensions.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      // Wire order is token, module, monitorPoint, measures flag and body, dimensions flag and
      // body, then the boolean; for a call with both sets null and isCommitDetail true the ints
      // read are 0, 0 and 1, leaving measures and dimensions null and bool true.
      case 9: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        String module = data.readString();
        String monitorPoint = data.readString();
        MeasureSet measures = null;
        if (data.readInt() != 0) {
          measures = MeasureSet.CREATOR.createFromParcel(data);
        }
        DimensionSet dimensions = null;
        if (data.readInt() != 0) {
          dimensions = DimensionSet.CREATOR.createFromParcel(data);
        }
        if (data.readInt() != 0) {
          bool = true;
        }
        register4(module, monitorPoint, measures, dimensions, bool);
        reply.writeNoException();
        if (measures != null)
        {
          reply.writeInt(1);
          measures.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        if (dimensions != null)
        {
          reply.writeInt(1);
          dimensions.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      case 10: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // Reads three strings and then min, max and defaultValue as doubles, relying on
        // left-to-right argument evaluation to match the Proxy's write order.
        updateMeasure(data.readString(), data.readString(), data.readString(), data.readDouble(), data.readDouble(), data.readDouble());
        reply.writeNoException();
        return true;
      case 11: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        counter_setStatisticsInterval(data.readInt());
        reply.writeNoException();
        return true;
      case 12: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        counter_setSampling(data.readInt());
        reply.writeNoException();
        return true;
      case 13: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        boolean sampled = counter_checkSampled(data.readString(), data.readString());
        reply.writeNoException();
        // The boolean is sent as 1 or 0 after the exception header; the Proxy reads it with
        // readInt and treats nonzero as true.
        int sampledFlag = 0;
        if (sampled) {
          sampledFlag = 1;
        }
        reply.writeInt(sampledFlag);
        return true;
      }
      case 14: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        counter_commit1(data.readString(), data.readString(), data.readDouble());
        reply.writeNoException();
        return true;
      case 15: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // The extra string is read third, before the double.
        counter_commit2(data.readString(), data.readString(), data.readString(), data.readDouble());
        reply.writeNoException();
        return true;
      case 16: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        offlinecounter_setStatisticsInterval(data.readInt());
        reply.writeNoException();
        return true;
      case 17: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        offlinecounter_setSampling(data.readInt());
        reply.writeNoException();
        return true;
      case 18: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        boolean sampled = offlinecounter_checkSampled(data.readString(), data.readString());
        reply.writeNoException();
        int sampledFlag = 0;
        if (sampled) {
          sampledFlag = 1;
        }
        reply.writeInt(sampledFlag);
        return true;
      }
      case 19: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        offlinecounter_commit(data.readString(), data.readString(), data.readDouble());
        reply.writeNoException();
        return true;
      case 20: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        alarm_setStatisticsInterval(data.readInt());
        reply.writeNoException();
        return true;
      case 21: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        alarm_setSampling(data.readInt());
        reply.writeNoException();
        return true;
      case 22: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        boolean sampled = alarm_checkSampled(data.readString(), data.readString());
        reply.writeNoException();
        int sampledFlag = 0;
        if (sampled) {
          sampledFlag = 1;
        }
        reply.writeInt(sampledFlag);
        return true;
      }
      case 23: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        alarm_commitSuccess1(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 24: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        alarm_commitSuccess2(data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 25: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // errorCode and errorMsg are the third and fourth strings here; in case 26 they move to
        // fourth and fifth, behind arg.
        alarm_commitFail1(data.readString(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 26: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        alarm_commitFail2(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 27: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // stat_begin and stat_end share the same three-string layout and differ only in code.
        stat_begin(data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 28: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        stat_end(data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 29: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        stat_setStatisticsInterval(data.readInt());
        reply.writeNoException();
        return true;
      case 30: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        stat_setSampling(data.readInt());
        reply.writeNoException();
        return true;
      case 31: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        boolean sampled = stat_checkSampled(data.readString(), data.readString());
        reply.writeNoException();
        int sampledFlag = 0;
        if (sampled) {
          sampledFlag = 1;
        }
        reply.writeInt(sampledFlag);
        return true;
      }
      case 32: 
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        stat_commit1(data.readString(), data.readString(), data.readDouble());
        reply.writeNoException();
        return true;
      case 33: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        String module = data.readString();
        String monitorPoint = data.readString();
        // The set is rebuilt only when the flag is nonzero; the double is read only after the flag
        // and any body, since it was written after them.
        DimensionValueSet dimensionValues = null;
        if (data.readInt() != 0) {
          dimensionValues = DimensionValueSet.CREATOR.createFromParcel(data);
        }
        double value = data.readDouble();
        stat_commit2(module, monitorPoint, dimensionValues, value);
        reply.writeNoException();
        // The set is returned to the caller even though the method itself returns void.
        if (dimensionValues != null)
        {
          reply.writeInt(1);
          dimensionValues.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 34: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        String module = data.readString();
        String monitorPoint = data.readString();
        // Dimension values come before measure values in both the request and the reply.
        DimensionValueSet dimensionValues = null;
        if (data.readInt() != 0) {
          dimensionValues = DimensionValueSet.CREATOR.createFromParcel(data);
        }
        MeasureValueSet measureValues = null;
        if (data.readInt() != 0) {
          measureValues = MeasureValueSet.CREATOR.createFromParcel(data);
        }
        stat_commit3(module, monitorPoint, dimensionValues, measureValues);
        reply.writeNoException();
        if (dimensionValues != null)
        {
          reply.writeInt(1);
          dimensionValues.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        if (measureValues != null)
        {
          reply.writeInt(1);
          measureValues.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      case 35: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        // Here the parcelable precedes the string, the reverse of the stat calls, so the
        // Transaction flag is the first int after the token.
        Transaction transaction = null;
        if (data.readInt() != 0) {
          transaction = Transaction.CREATOR.createFromParcel(data);
        }
        String measureName = data.readString();
        transaction_begin(transaction, measureName);
        reply.writeNoException();
        // The Transaction goes back with flag 1 so the Proxy can pass the body into the caller's
        // object.
        if (transaction != null)
        {
          reply.writeInt(1);
          transaction.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 36: 
      {
        data.enforceInterface("com.alibaba.appmonitor.IAppMonitorAidlInterface");
        Transaction transaction = null;
        if (data.readInt() != 0) {
          transaction = Transaction.CREATOR.createFromParcel(data);
        }
        String measureName = data.readString();
        transaction_end(transaction, measureName);
        reply.writeNoException();
        if (transaction != null)
        {
          reply.writeInt(1);
          transaction.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      }
    }
    
    /**
     * Client-side implementation used across processes: each method obtains two pooled Parcels,
     * writes the token and arguments, makes a blocking transact call, checks for a reported
     * exception, reads any results and recycles both Parcels in a finally block.
     */
    private static class Proxy
      implements IAppMonitorAidlInterface
    {
      /**
       * The remote binder that every call goes through; set once in the constructor.
       */
      private IBinder binder;
      
      Proxy(IBinder binder)
      {
        this.binder = binder;
      }
      
      public boolean alarm_checkSampled(String module, String monitorPoint)
        throws RemoteException
      {
        // Parcels come from the platform pool; each must be recycled exactly once and not used
        // afterward, which the finally block ensures even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          // Flags 0 make this a two-way call that waits for the service's reply; code 22 must
          // match the Stub's case label.
          this.binder.transact(22, data, reply, 0);
          // Throws here if the service reported an exception, so the result int is read only after
          // a normal return.
          reply.readException();
          // Any nonzero int means true; the Stub sends only 1 or 0.
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          // Both Parcels are recycled on every path, including when readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void alarm_commitFail1(String module, String monitorPoint, String errorCode, String errorMsg)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(errorCode);
          data.writeString(errorMsg);
          // The strings must go out in the order the Stub's case 25 reads them.
          this.binder.transact(25, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void alarm_commitFail2(String module, String monitorPoint, String arg, String errorCode, String errorMsg)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(arg);
          data.writeString(errorCode);
          data.writeString(errorMsg);
          this.binder.transact(26, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void alarm_commitSuccess1(String module, String monitorPoint)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          this.binder.transact(23, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void alarm_commitSuccess2(String module, String monitorPoint, String arg)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(arg);
          this.binder.transact(24, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void alarm_setSampling(int sampling)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(sampling);
          this.binder.transact(21, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void alarm_setStatisticsInterval(int interval)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(interval);
          // Code 20; only the token and one int are sent.
          this.binder.transact(20, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the remote binder, not this Proxy, so handing the result to another process refers
       * to the service itself.
       */
      public IBinder asBinder()
      {
        return this.binder;
      }
      
      public boolean counter_checkSampled(String module, String monitorPoint)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          this.binder.transact(13, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void counter_commit1(String module, String monitorPoint, double value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeDouble(value);
          this.binder.transact(14, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void counter_commit2(String module, String monitorPoint, String arg, double value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(arg);
          data.writeDouble(value);
          this.binder.transact(15, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void counter_setSampling(int sampling)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(sampling);
          this.binder.transact(12, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void counter_setStatisticsInterval(int interval)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(interval);
          this.binder.transact(11, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void destroy()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          // Only the token is written; the call still waits for the reply and checks its exception
          // header.
          this.binder.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean offlinecounter_checkSampled(String module, String monitorPoint)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          this.binder.transact(18, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void offlinecounter_commit(String module, String monitorPoint, double value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeDouble(value);
          this.binder.transact(19, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void offlinecounter_setSampling(int sampling)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(sampling);
          this.binder.transact(17, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void offlinecounter_setStatisticsInterval(int interval)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(interval);
          this.binder.transact(16, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * measures may be null; when the service sends a set back, it is read into the caller's own
       * MeasureSet through readFromParcel rather than into a new object.
       */
      public void register1(String module, String monitorPoint, MeasureSet measures)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          // Presence flag: 1 followed by the body for a non-null set, 0 alone for null.
          if (measures != null)
          {
            data.writeInt(1);
            // Flag 0 here is a plain write, unlike the return-value flag the Stub uses when
            // sending the set back.
            measures.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.binder.transact(6, data, reply, 0);
          reply.readException();
          // The Stub writes 1 only when it rebuilt a non-null set, which happens only when this
          // method sent one, so measures is non-null whenever this branch runs.
          if (reply.readInt() != 0) {
            measures.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void register2(String module, String monitorPoint, MeasureSet measures, boolean isCommitDetail)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          if (measures != null)
          {
            data.writeInt(1);
            measures.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The boolean becomes 1 or 0 and follows the MeasureSet, matching the Stub's third
          // readInt in case 7.
          data.writeInt(isCommitDetail ? 1 : 0);
          this.binder.transact(7, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0) {
            measures.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void register3(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          if (measures != null)
          {
            data.writeInt(1);
            measures.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if (dimensions != null)
          {
            data.writeInt(1);
            dimensions.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.binder.transact(8, data, reply, 0);
          reply.readException();
          // The two flags are read in the order the Stub wrote them: measures first, then
          // dimensions.
          if (reply.readInt() != 0) {
            measures.readFromParcel(reply);
          }
          if (reply.readInt() != 0) {
            dimensions.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void register4(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions, boolean isCommitDetail)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          if (measures != null)
          {
            data.writeInt(1);
            measures.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if (dimensions != null)
          {
            data.writeInt(1);
            dimensions.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The boolean goes last, after both optional sets, as case 9 expects.
          data.writeInt(isCommitDetail ? 1 : 0);
          this.binder.transact(9, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0) {
            measures.readFromParcel(reply);
          }
          if (reply.readInt() != 0) {
            dimensions.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setSampling(int sampling)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(sampling);
          // Code 3, one int; no range check before sending.
          this.binder.transact(3, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setStatisticsInterval1(int interval)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(interval);
          this.binder.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setStatisticsInterval2(int eventType, int interval)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          // eventType first, interval second; swapping these two lines would swap the values the
          // service sees.
          data.writeInt(eventType);
          data.writeInt(interval);
          this.binder.transact(5, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_begin(String module, String monitorPoint, String measureName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(measureName);
          // Code 27; stat_end below uses 28 with the same layout.
          this.binder.transact(27, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean stat_checkSampled(String module, String monitorPoint)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          this.binder.transact(31, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_commit1(String module, String monitorPoint, double value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeDouble(value);
          this.binder.transact(32, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_commit2(String module, String monitorPoint, DimensionValueSet dimensionValues, double value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          // Optional DimensionValueSet behind a presence flag, followed by the double written
          // below.
          if (dimensionValues != null)
          {
            data.writeInt(1);
            dimensionValues.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeDouble(value);
          this.binder.transact(33, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0) {
            // A nonzero flag comes back only when a set was sent, so dimensionValues is non-null
            // here.
            dimensionValues.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_commit3(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          if (dimensionValues != null)
          {
            data.writeInt(1);
            dimensionValues.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if (measureValues != null)
          {
            data.writeInt(1);
            measureValues.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.binder.transact(34, data, reply, 0);
          reply.readException();
          // Reply order is dimension values then measure values, matching case 34.
          if (reply.readInt() != 0) {
            dimensionValues.readFromParcel(reply);
          }
          if (reply.readInt() != 0) {
            measureValues.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_end(String module, String monitorPoint, String measureName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(measureName);
          this.binder.transact(28, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_setSampling(int sampling)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(sampling);
          this.binder.transact(30, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stat_setStatisticsInterval(int interval)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeInt(interval);
          this.binder.transact(29, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void transaction_begin(Transaction transaction, String measureName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          // The Transaction goes before measureName, as case 35 reads them.
          if (transaction != null)
          {
            data.writeInt(1);
            transaction.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeString(measureName);
          this.binder.transact(35, data, reply, 0);
          reply.readException();
          // The returned body is passed to the caller's Transaction through readFromParcel, the
          // path by which the service's copy reaches the caller.
          if (reply.readInt() != 0) {
            transaction.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void transaction_end(Transaction transaction, String measureName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          if (transaction != null)
          {
            data.writeInt(1);
            transaction.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeString(measureName);
          // Code 36, same request layout as transaction_begin.
          this.binder.transact(36, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0) {
            transaction.readFromParcel(reply);
          }
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void triggerUpload()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          // No arguments beyond the token; code 2.
          this.binder.transact(2, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateMeasure(String module, String monitorPoint, String measureName, double min, double max, double defaultValue)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.alibaba.appmonitor.IAppMonitorAidlInterface");
          data.writeString(module);
          data.writeString(monitorPoint);
          data.writeString(measureName);
          // Doubles go in the order min, max, defaultValue, matching the reads in case 10.
          data.writeDouble(min);
          data.writeDouble(max);
          data.writeDouble(defaultValue);
          this.binder.transact(10, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
