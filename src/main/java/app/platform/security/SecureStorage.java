package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.a_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.r;
import com.cyvevex.dp4mobile.common.utils.ResponseCalculator;

import java.util.Hashtable;

/**
 * A storage manager for sensitive data backed by the secure storage SDK.
 */
public final class SecureStorage extends com.cyvevex.dp4mobile.common.managers.k {
    private final Context context;
    private a_2 secureStorage;

    public static void install(Context context) {
        com.cyvevex.dp4mobile.common.managers.k.a = new SecureStorage(context);
    }

    private SecureStorage(Context context) {
        this.context = context;
    }

    @Override
    protected void A(String instanceName) throws ControllerException {
        try {
            secureStorage.g(instanceName);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(r.r(e.a()));
        }
    }

    @Override
    protected void D(String tag) throws ControllerException {
        try {
            // 320 is the same iteration value used by u() and returned by FileStorage.g().
            secureStorage.h(tag, 320, context);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(r.r(e.a()));
        }
    }

    @Override
    protected void f(String tag) throws ControllerException {
        try {
            // Static delete by tag; it works even before any storage has been opened.
            a_2.a(tag, context);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(r.r(e.a()));
        }
    }

    @Override
    protected Hashtable h() throws ControllerException {
        try {
            // Returns a copy of the stored entries.
            return new Hashtable(secureStorage.b());
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(r.r(e.a()));
        }
    }

    @Override
    protected String r() throws ControllerException {
        return ResponseCalculator.computeResponse("D6904EC533C25FD34D276C7EF17C8332", "5C862045FCB0088D40EABCF2E3676ED097FE415CA84DAAF5FA124496CFEC6E136B4FE4FFD329C85E8626ED128F0BCD031B0AF4C059F55EA67FD48A24FC4D96F9");
    }

    @Override
    protected void u(String tag, String value) throws SecureStorageSDKException, ControllerException {
        try {
            secureStorage = a_2.d(tag, value, 320, context);
        } catch (SecureStorageSDKException e) {
            // On failure, delete the storage and try once more
            a_2.a(tag, context);
            try {
                secureStorage = a_2.d(tag, value, 320, context);
            } catch (SecureStorageSDKException e1) {
                throw new ControllerException(r.r(e1.a()));
            }
        }
    }

    @Override
    protected void v(String tag, byte[] value) throws ControllerException {
        try {
            secureStorage.e(tag, value);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(r.r(e.a()));
        }
    }

    @Override
    protected void x(String tag, String value) throws ControllerException {
        try {
            secureStorage.f(tag, value);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(r.r(e.a()));
        }
    }
}
