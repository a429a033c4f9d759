package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface a extends IInterface
{
    class a_2 extends zzb
        implements a
    {

        /**
         * Returns null for a null binder, the local object when it lives in the same process, and
         * otherwise wraps the binder in proxy i.
         */
        public static a a(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(iinterface instanceof a)
                return (a)iinterface;
            else
                return new i(ibinder);
        }

        public a_2()
        {
            super("com.google.android.gms.dynamic.IObjectWrapper");
            // Registering this descriptor lets queryLocalInterface return this object to callers
            // in the same process.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }
    }

}
