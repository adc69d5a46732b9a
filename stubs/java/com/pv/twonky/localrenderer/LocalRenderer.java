// Stand-in for the outside DLNA SDK's LocalRenderer: a renderer that runs inside the app and its registration.
package com.pv.twonky.localrenderer;

import com.pv.twonky.mediacontrol.RendererContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A media renderer hosted by the app. It becomes visible to {@link RendererContext}s once a
 * {@link Registration} of it is enabled, and disappears again with
 * {@link Factory#destroyLocalRenderer()}.
 */
public abstract class LocalRenderer {

    /** Renderers whose registration is enabled, in the order they were enabled. */
    private static final List<LocalRenderer> sEnabledRenderers = new ArrayList<LocalRenderer>();

    /** The enabled registration of this renderer, or null. Guarded by LocalRenderer.class. */
    private Registration mEnabledRegistration;

    /** @return a new registration for this renderer */
    public Registration createRegistration() {
        return new Registration(this);
    }

    /**
     * Device description of a local renderer (friendly name, model, UDN, public flag). The
     * values are fixed by {@link #enable()}; setting them afterwards throws
     * IllegalStateException.
     */
    public static class Registration {
        private final LocalRenderer mRenderer;
        private String mFriendlyName;
        private String mModelName;
        private String mUdn;
        private boolean mPublic = true;
        private boolean mEnabled;

        Registration(LocalRenderer renderer) {
            mRenderer = renderer;
        }

        public void setFriendlyName(String name) {
            synchronized (LocalRenderer.class) {
                checkNotEnabled();
                mFriendlyName = name;
            }
        }

        public void setModelName(String name) {
            synchronized (LocalRenderer.class) {
                checkNotEnabled();
                mModelName = name;
            }
        }

        public void setUdn(String udn) {
            synchronized (LocalRenderer.class) {
                checkNotEnabled();
                mUdn = udn;
            }
        }

        /**
         * @param isPublic false keeps the renderer off the network; the SDK's own contexts still
         *            see it
         */
        public void setPublic(boolean isPublic) {
            synchronized (LocalRenderer.class) {
                checkNotEnabled();
                mPublic = isPublic;
            }
        }

        /**
         * Registers the renderer, so that renderer contexts report and control it.
         *
         * @throws IllegalStateException when this registration or the renderer is already
         *             enabled, the UDN or friendly name is missing, or another enabled renderer
         *             has the same UDN
         */
        public void enable() {
            synchronized (LocalRenderer.class) {
                checkNotEnabled();
                if (mRenderer.mEnabledRegistration != null) {
                    throw new IllegalStateException("renderer already enabled as "
                            + mRenderer.mEnabledRegistration.mUdn);
                }
                if (mUdn == null || mUdn.length() == 0) {
                    throw new IllegalStateException("no UDN");
                }
                if (mFriendlyName == null) {
                    throw new IllegalStateException("no friendly name");
                }
                for (LocalRenderer r : sEnabledRenderers) {
                    if (mUdn.equals(r.mEnabledRegistration.mUdn)) {
                        throw new IllegalStateException("UDN in use: " + mUdn);
                    }
                }
                mEnabled = true;
                mRenderer.mEnabledRegistration = this;
                sEnabledRenderers.add(mRenderer);
            }
            RendererContext.registerLocalRenderer(mRenderer, mUdn, mFriendlyName, mModelName,
                    mPublic);
        }

        private void checkNotEnabled() {
            if (mEnabled) {
                throw new IllegalStateException("registration already enabled: " + mUdn);
            }
        }
    }

    /** Teardown of the local renderers. */
    public static final class Factory {

        private Factory() {
        }

        /**
         * Unregisters every enabled local renderer: its playback stops, its queue is cleared and
         * the renderer contexts report it lost.
         */
        public static void destroyLocalRenderer() {
            List<String> udns = new ArrayList<String>();
            synchronized (LocalRenderer.class) {
                for (LocalRenderer r : sEnabledRenderers) {
                    udns.add(r.mEnabledRegistration.mUdn);
                    r.mEnabledRegistration = null;
                }
                sEnabledRenderers.clear();
            }
            for (String udn : udns) {
                RendererContext.unregisterLocalRenderer(udn);
            }
        }
    }
}
