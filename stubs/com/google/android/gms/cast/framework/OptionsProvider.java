// Stand-in for the Cast framework's options provider, which no registry serves here. The app names
// its implementation in the manifest (meta-data CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY) and
// CastContext reads its options from it.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
