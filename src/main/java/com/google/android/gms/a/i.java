package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

public final class i extends zza
	implements a
{

	i(IBinder ibinder)
	{
		// Uses the same descriptor as a_2, so both ends of the binder call agree.
		super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
	}
}
