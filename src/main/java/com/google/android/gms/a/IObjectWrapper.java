package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface IObjectWrapper extends IInterface
{
    /**
     * Base class for local objects. Because the constructor attaches the descriptor, asInterface
     * returns the same object within its own process.
     */
    class Stub extends zzb
        implements IObjectWrapper
    {

        /**
         * Returns null for a null binder, the local object when it lives in the same process, and
         * otherwise wraps the binder in ObjectWrapperProxy.
         */
        public static IObjectWrapper asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            // This descriptor must match the one attachInterface registers in Stub() and the one
            // ObjectWrapperProxy uses.
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(iinterface instanceof IObjectWrapper)
                return (IObjectWrapper)iinterface;
            else
                return new ObjectWrapperProxy(ibinder);
        }

        public Stub()
        {
            super("com.google.android.gms.dynamic.IObjectWrapper");
            // Registering this descriptor lets queryLocalInterface return this object to callers
            // in the same process.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }
    }

}
