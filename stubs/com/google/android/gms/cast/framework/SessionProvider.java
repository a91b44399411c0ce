// Stand-in for the Cast framework's session provider, which no registry serves here. The app only
// names the type (it adds no session providers); the stand-in makes cast sessions itself.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
