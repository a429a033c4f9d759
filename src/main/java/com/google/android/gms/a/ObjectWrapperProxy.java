package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

/**
 * Remote side of IObjectWrapper, made by Stub.asInterface for a binder from another process.
 */
public final class ObjectWrapperProxy extends zza
	implements IObjectWrapper
{

	ObjectWrapperProxy(IBinder ibinder)
	{
		// Uses the same descriptor as IObjectWrapper.Stub, so both ends of the binder call agree.
		super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
	}
}
