/*
 * Stand-in for Google sign-in (Play services): a Robolectric shadow whose sign-out and revoke
 * complete at once.
 */
package com.dranorio.host;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {

    @Implementation
    protected Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
