/*
 * Builds a k_2 component from a Context that the caller sets beforehand. The context is wrapped
 * once in a single holder, and every provider built here draws on that holder. One repository
 * provider is created and handed to each later consumer. Those consumers are the source bundle,
 * the o.k_2 bindings and the WorkInitializerFactory, and they are combined into the component's g
 * field last.
 */
package app.notification;

import A.f_2;
import A.r_2;

import Y.v_2;

import android.content.Context;

import p.k_2;
import p.m_2;

import q.e;

import app.mail.net.WorkInitializerFactory;

public final class ComponentBuilder {
    /**
     * Must be assigned before buildComponent is called; while it is null, buildComponent throws
     * instead of building anything.
     */
    public Context context;

    public k_2 buildComponent() {
        // Read into a local once, so the null check and every use below see the same value.
        Context context = this.context;
        if (context != null) {
            k_2 component = new k_2();
            component.b = r.a_2.a(m_2.a);
            s0.c_2 contextHolder = new s0.c_2(19, context);
            component.c = contextHolder;
            component.d = r.a_2.a(new r_2(15, contextHolder, new e(0, contextHolder)));
            component.e = new e(2, contextHolder);
            v0.a_2 secondProvider = r.a_2.a(new e(1, contextHolder));
            // This one repository object is reused in every slot below that needs it, so all
            // consumers share it rather than each getting their own.
            v0.a_2 repository = r.a_2.a(new r_2(16, component.e, secondProvider));
            component.f = repository;
            f_2 factory = new f_2(contextHolder, repository, new i0.e(), 10);
            v0.a_2 config = component.b;
            v0.a_2 scheduler = component.d;
            // The repository is passed twice here, in both of the last two parameter positions.
            v_2 sourceBundle = new v_2(config, scheduler, factory, repository, repository);
            o.k_2 bindings = new o.k_2();
            bindings.b = contextHolder;
            bindings.c = scheduler;
            bindings.d = repository;
            bindings.e = factory;
            bindings.f = config;
            bindings.g = repository;
            bindings.h = repository;
            WorkInitializerFactory workInitializer = new WorkInitializerFactory();
            workInitializer.b = config;
            workInitializer.c = repository;
            workInitializer.d = factory;
            workInitializer.e = repository;
            component.g = r.a_2.a(new f_2(sourceBundle, bindings, workInitializer, 8));
            return component;
        } else {
            // With Context unset the message reads "android.content.Context must be set".
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
    }
}
