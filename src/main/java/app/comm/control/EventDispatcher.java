/*
 * Ties the engine's life to the application's. register hands the fifteen listeners to the engine
 * singleton's Init in one call and marks the dispatcher registered. unregister calls Exit only
 * while that mark is set, then clears it. Both methods lock the instance, so a register and an
 * unregister on different threads cannot interleave.
 */
package app.comm.control;

import GarleLin.CGarleLin;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import app.log.DebugLog;

import shared.MobileVoip.MobileApplication;

/**
 * Registers the engine's callback listeners with the engine (CGarleLin.Init) when the application
 * starts, and shuts the engine down (CGarleLin.Exit) when it stops.
 */
public class EventDispatcher {

    /**
     * Used only as the owner of the trace lines, which then carry its class's simple name.
     */
    private final MobileApplication application;
    /**
     * Set only after Init returns and cleared after Exit; if Init throws, it stays false and a
     * later unregister does not call Exit.
     */
    private boolean registered = false;

    public EventDispatcher(MobileApplication application) {
        this.application = application;
    }

    /** The parameters are in the order CGarleLin.Init takes them. */
    public synchronized void register(ICallControl callControl, IConnections connections, IUserAlert userAlert,
                                      IConfigurationStorage configurationStorage, IMedia media, IUserAccount userAccount,
                                      IP2P p2p, IChat chat, IStorage storage, ICharge charge,
                                      IPhone2PhoneControl phone2Phone, ISms sms, ILocalAccess localAccess, ITest test,
                                      INotiboxMessage notiboxMessage) {
        DebugLog.log(application, "EventDispatcher - registering the engine listeners");
        CGarleLin.getInstance().Init(callControl, connections, userAlert, configurationStorage, media, userAccount,
                p2p, chat, storage, charge, phone2Phone, sms, localAccess, test, notiboxMessage);
        registered = true;
    }

    /** Does nothing when register has not run. */
    public synchronized void unregister() {
        if (registered) {
            DebugLog.log(application, "EventDispatcher - engine exit");
            // Exit runs under the same lock as Init, so the flag and the engine state change
            // together.
            CGarleLin.getInstance().Exit();
            registered = false;
        }
    }
}
