package net.jallelio.textone.android;

import net.jallelio.textone.android.ITextOneServiceListener;

/**
 * The binder of TextOneService: clients register a listener for the app's events.
 */
interface ITextOneService {

    void removeListener(ITextOneServiceListener listener);

    void addListener(ITextOneServiceListener listener);

    String dumpThreads();
}
