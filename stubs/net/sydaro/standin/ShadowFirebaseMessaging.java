/*
 * ShadowFirebaseMessaging: a plain stand-in for FCM's token service (a Firebase project plus Google
 * Play services), which these machines can't have. It is a Robolectric shadow of FirebaseMessaging,
 * named in src/test/resources/robolectric.properties, so every Robolectric run of the app (tests and
 * AppStart) has it. It has only the members the app calls: getInstance() and getToken(). The token
 * is this install's own: random, made on the first call, and the same on every later call. Nothing
 * leaves the machine; the app's own code sends the token to the site (the site stand-in here).
 */
package net.sydaro.standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Base64;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
  private static FirebaseMessaging instance;
  private static String token;

  /**
   * The real constructor needs a FirebaseApp, so the instance is allocated without one; the
   * instrumented class's own $$robo$init then attaches this shadow to it.
   */
  @Implementation
  protected static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      try {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        FirebaseMessaging made = (FirebaseMessaging) unsafeClass.getMethod("allocateInstance", Class.class)
            .invoke(unsafe, FirebaseMessaging.class);
        Method init = FirebaseMessaging.class.getDeclaredMethod("$$robo$init");
        init.setAccessible(true);
        init.invoke(made);
        instance = made;
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("FirebaseMessaging stand-in", e);
      }
    }
    return instance;
  }

  @Implementation
  protected Task<String> getToken() {
    synchronized (ShadowFirebaseMessaging.class) {
      if (token == null) {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      }
      return Tasks.forResult(token);
    }
  }
}
