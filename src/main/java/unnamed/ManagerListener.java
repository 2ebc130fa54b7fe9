/*
 * Forwards each change callback's entry and flags to EntryManager.dispatchChange for the manager
 * given at construction.
 */
package unnamed;

import com.renlara.sdk.other.Entry;
import com.renlara.sdk.other.EntryManager;
import com.renlara.sdk.other.OnChangeListener;

public final class ManagerListener implements OnChangeListener {

	private EntryManager manager;

	public ManagerListener(EntryManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onChanged(Entry entry, int flags) {
		EntryManager.dispatchChange(manager, entry, flags);
	}

}
