package app.platform.security;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.c_2;
import com.cyvevex.dp4mobile.common.utils.ResponseCalculator;

/**
 * Supplies the key length and secret to c_2; install() registers it in c_2.a.
 */
public class SecretKeyProvider extends c_2 {
    @Override
    protected int d() {
        return 12;
    }

    @Override
    protected String e() throws ControllerException {
        return ResponseCalculator.computeResponse(
                "58630CF0762FE433C15B2628463F0994",
                "C03AFA5F8E2A2645DD6BB968E3500A9DA22A41E81884293F9749F9FA7B2B90E9FE0AB4915877411F007333A9A6E53319E1A9F829DF22B528D1DCE5C13745E19F");
    }

    public static void install() {
        c_2 provider = new SecretKeyProvider();
        c_2.a = provider;
    }
}
