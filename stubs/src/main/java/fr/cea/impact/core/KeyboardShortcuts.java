// Stand-in for the host application's core library: the keyboard-shortcut registry.
package fr.cea.impact.core;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the action of a registered key combination when its key press reaches AWT's
 * KeyboardFocusManager. Registration works headless too: the dispatcher is then simply never
 * reached.
 */
public final class KeyboardShortcuts {
	private static final Map<String, Shortcut> SHORTCUTS = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private static boolean dispatcherInstalled;

	private static final class Shortcut {
		final boolean ctrl, alt, shift, async;
		final int keyCode;
		final Runnable action;

		Shortcut(boolean ctrl, boolean alt, boolean shift, int keyCode, Runnable action, boolean async) {
			this.ctrl = ctrl;
			this.alt = alt;
			this.shift = shift;
			this.keyCode = keyCode;
			this.action = action;
			this.async = async;
		}

		boolean matches(KeyEvent e) {
			return e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == keyCode && e.isControlDown() == ctrl
					&& e.isAltDown() == alt && e.isShiftDown() == shift;
		}
	}

	private KeyboardShortcuts() {
	}

	public static String addKeyboardShorcut(String name, boolean ctrl, boolean alt, boolean shift, int keyCode,
			Runnable action) {
		return addKeyboardShorcut(name, ctrl, alt, shift, keyCode, action, false);
	}

	/**
	 * async runs the action on its own thread instead of the AWT event thread. Returns the id to
	 * remove the shortcut with.
	 */
	public static String addKeyboardShorcut(String name, boolean ctrl, boolean alt, boolean shift, int keyCode,
			Runnable action, boolean async) {
		installDispatcher();
		String id = name + "#" + NEXT_ID.incrementAndGet();
		SHORTCUTS.put(id, new Shortcut(ctrl, alt, shift, keyCode, action, async));
		return id;
	}

	public static void removeKeyboardShorcut(String id) {
		SHORTCUTS.remove(id);
	}

	private static synchronized void installDispatcher() {
		if (dispatcherInstalled) {
			return;
		}
		dispatcherInstalled = true;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			boolean consumed = false;
			for (Shortcut s : SHORTCUTS.values()) {
				if (s.matches(e)) {
					if (s.async) {
						new Thread(s.action, "KeyboardShortcut").start();
					} else {
						s.action.run();
					}
					consumed = true;
				}
			}
			return consumed;
		});
	}
}
