package de.bratator.controller;

import de.bratator.controller.SetupController.ScrollMode;
import de.bratator.model.Symbol;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;

/**
 * Scrollt die Symboltabelle, solange eine Zeile am oberen oder unteren Rand gezogen wird.
 */
public class AutoScrollableTableThread extends Thread {

	private volatile boolean running = true;
	private volatile ScrollMode scrollMode = ScrollMode.NONE;
	private TableView<Symbol> tableView;

	public AutoScrollableTableThread(TableView<Symbol> tableView) {
		this.tableView = tableView;
		// A drag that ends outside the window never calls stopScrolling; the thread must not keep
		// the program alive then.
		setDaemon(true);
	}

	public void scrollUp() {
		scrollMode = ScrollMode.UP;
	}

	public void scrollDown() {
		scrollMode = ScrollMode.DOWN;
	}

	public void stopScrolling() {
		running = false;
		scrollMode = ScrollMode.NONE;
	}

	@Override
	public void run() {
		// The table is touched only on the FX thread; one step every 100 ms.
		while (running) {
			Platform.runLater(() -> {
				ScrollBar scrollBar = getVerticalScrollBar();
				if (scrollBar == null)
					return;
				if (scrollMode == ScrollMode.UP)
					scrollBar.decrement();
				else if (scrollMode == ScrollMode.DOWN)
					scrollBar.increment();
			});
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private ScrollBar getVerticalScrollBar() {
		for (Node node : tableView.lookupAll(".scroll-bar")) {
			if (node instanceof ScrollBar && ((ScrollBar) node).getOrientation() == Orientation.VERTICAL)
				return (ScrollBar) node;
		}
		return null;
	}
}
