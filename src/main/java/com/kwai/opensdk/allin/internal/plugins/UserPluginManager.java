/*
 * Routes account actions (login, logoff, token refresh, auto login) from the SDK to one user
 * plugin that PluginsManager supplies on first use. When the plugin lacks a capability, the caller
 * gets error code -1002 instead. Every entry point goes through isSupport, which runs init if
 * needed and asks the plugin for its own method list. Each call stores its listener in a field, so
 * the getters can hand it to whatever later delivers the result. Login may first ask for storage
 * permission and return early, keeping a retry task. The account model is a single object that is
 * updated in place.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.enums.UserLoginType;
import com.kwai.opensdk.allin.client.listener.AllInCertificationListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllinLogoutListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.security.InvalidParameterException;

public class UserPluginManager implements IPlugins, IUserV2 {

    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static UserPluginManager instance = new UserPluginManager();

    public static UserPluginManager getInstance() {
        return instance;
    }

    /**
     * Each call overwrites the matching field, so only the most recent caller's listener can be
     * retrieved through the getters.
     */
    private AllInUserListener loginListener;
    private AllInUserListener refreshTokenListener;
    private AllInUserListener autoLoginListener;
    private AllinLogoutListener logoutListener;
    private AllInCertificationListener certificationListener;


    /**
     * Set to LOGINING when a login is handed to the plugin, and otherwise changed only through
     * setLoginStatus.
     */
    private LoginStatusType loginStatus = LoginStatusType.NONE_LOGIN;
    protected IUser user;
    private boolean inited;
    /**
     * Never replaced: setAccountModel copies into it and clearAccountModel empties it, so
     * references returned by getAccountModel stay current.
     */
    private AccountModel accountModel = new AccountModel();

    @Override
    public void init() {
        // The lookup runs once; if it yields null, inited still becomes true, so later calls keep
        // a null user rather than looking again.
        if (!inited) {
            user = PluginsManager.getInstance().getPluginInstance(IUser.class);
            inited = true;
        }
        Flog.d("user", "userInit:" + user);
    }

    @Override
    public boolean isSupport(String name) {
        if (!inited) {
            init();
        }

        if (user == null) {
            Flog.v("User", " isSupport :" + name + " false ,user is null");
            return false;
        }


        // With a plugin present, an empty name returns true without asking the plugin; any other
        // name is delegated to isMethodSupport.
        return "".equals(name) || (!"".equals(name) && user.isMethodSupport(name));
    }


    @Override
    public boolean login(AllInUserListener listener, UserLoginType loginType, boolean needRequestPermission) {

        Flog.d("User", "开始登录流程");

        // The field is assigned before the null check, so a call with a null listener still
        // replaces the previously stored login listener before throwing.
        this.loginListener = listener;

        if (loginListener == null) {
            Flog.d("User", "userListener is null");
            throw new InvalidParameterException("userListener is null");
        }


        // When no check is requested this stays false, but the prompt branch below is skipped
        // because needRequestPermission is also false.
        boolean hasPermission = false;

        if (needRequestPermission) {
            hasPermission = PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Flog.d("login", "hasPermission:" + hasPermission + " need check:" + needRequestPermission);
        // The counter is static and the code shown here only increments it, so at most three
        // prompts are attempted; after that, login proceeds without the permission.
        if (!hasPermission && needRequestPermission && permissionRequestCount < 3) {
            Flog.d("login", "wait Permission callBack");
            final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();

            // With no tracked activity, or below API 23 where runtime prompts do not exist,
            // control falls through to the normal login below.
            if (null != activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The retry task re-enters login with needRequestPermission false, so running it
                // cannot trigger another prompt.
                pendingLoginTask = new Runnable() {
                    @Override
                    public void run() {
                        pendingLoginTask = null;
                        login(listener, loginType, false);
                    }
                };
                permissionRequestCount++;

                // Trace: the first call moves the count from 0 to 1 and the second to 2; the third
                // moves it to 3, logs this exception and still prompts; a fourth call skips
                // prompting because 3 is not less than 3.
                if (permissionRequestCount > 2) {
                    Flog.logException(new IllegalStateException(" This method \"onRequestPermissionsResult\" is not implemented on the activity"));
                }

                PermissionUtil.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                // False tells the caller that login has not started yet.
                return false;
            }
        }

        // A login type selects the v2 path, which needs LOGIN2 support, an IUserV2 plugin and
        // acceptance of that type without UI; failing any of these reaches the unsupported error
        // below.
        if (loginType != null) {
            if (isSupport(IUserV2.LOGIN2) && user instanceof IUserV2) {
                Flog.d("login", "v2 login");
                if (((IUserV2) user).isSupportLoginWithoutUi(loginType)) {
                    loginStatus = LoginStatusType.LOGINING;
                    ((IUserV2) user).login(listener, loginType, needRequestPermission);
                    return true;
                }
            }
        } else {
            // Without a type, the plain IUser login is used; it takes no listener, so the result
            // must come back through the stored loginListener.
            if (isSupport(IUser.LOGIN)) {
                Flog.d("User", "call sdk login support");
                loginStatus = LoginStatusType.LOGINING;
                user.login();
                return true;
            }
        }

        Flog.d("User", "sdk not support");
        // Also reached when a v2 plugin rejects the given login type; -1002 is the same
        // unsupported code used by the other methods.
        listener.onError(-1002, "This method does not support");
        return false;
    }

    private Runnable pendingLoginTask = null;

    private static int permissionRequestCount = 0;

    public void logoff(AllinLogoutListener listener) {


        this.logoutListener = listener;
        // When the capability is missing and no listener was given, the error goes to the global
        // SDK listener instead.
        if (isSupport(IUser.LOGOFF)) {
            user.logoff();
        } else {
            if (listener != null) {
                listener.onError(-1002, "This method does not support");
            } else {
                GlobalData.getAllInSdkListener().onError(-1002, "This method does not support");
            }
        }
    }

    public AllInUserListener getLoginListener() {
        return this.loginListener;

    }

    public AllInCertificationListener getCertificationListener() {
        return certificationListener;
    }

    public AllInUserListener getRefreshTokenListener() {
        return refreshTokenListener;
    }

    public AllinLogoutListener getLogoutListener() {
        return this.logoutListener;

    }

    public AllInUserListener getAutoLoginListener() {
        return autoLoginListener;
    }


    public void clearAccountModel() {
        this.accountModel.clear();
    }

    public void setAccountModel(AccountModel aModel) {
        // A null model leaves the current account unchanged; otherwise its fields are copied into
        // the existing instance.
        if (aModel == null)
            return;
        this.accountModel.copy(aModel);
    }

    public AccountModel getAccountModel() {
        return this.accountModel;
    }

    @Override
    public boolean refreshToken(final AllInUserListener listener) {
        this.refreshTokenListener = listener;

        if (isSupport(IUserV2.REFRESH_TOKEN) && user instanceof IUserV2) {
            // The plugin call is posted to the UI thread, so true only means it was scheduled, not
            // that the token was refreshed.
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).refreshToken(listener);
                }
            });
            return true;
        } else {
            // This reads the field that was just assigned from listener, so a null listener means
            // no error is reported.
            if (refreshTokenListener != null) {
                refreshTokenListener.onError(-1002, "the method not support");
            }
            return false;
        }
    }

    @Override
    public boolean autoLogin(final AllInUserListener listener) {
        this.autoLoginListener = listener;
        if (isSupport(IUserV2.AUTO_LOGIN) && user instanceof IUserV2) {
            // As with refreshToken, true means only that the plugin call was queued on the UI
            // thread.
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).autoLogin(listener);
                }
            });
            return true;
        } else {
            if (autoLoginListener != null) {
                autoLoginListener.onError(-1002, "the method not support");
            }
            return false;
        }
    }

    @Override
    public boolean isSupportLoginWithoutUi(UserLoginType userLoginType) {

        // Returns false when there is no plugin, when LOGIN2 is not advertised, or when the plugin
        // does not implement IUserV2.
        if (isSupport(IUserV2.LOGIN2) && user instanceof IUserV2) {
            return ((IUserV2) user).isSupportLoginWithoutUi(userLoginType);
        } else {
            return false;
        }


    }

    /**
     * The only way shown to move the status on from LOGINING after a login was handed off.
     */
    public void setLoginStatus(LoginStatusType loginStatus) {
        this.loginStatus = loginStatus;
    }
}
