// Stand-in (stubs/) for the model platform's extender framework: written from the plug-in's calls only.
package org.eclipse.osbp.ide.core.ui.softwarefactory.extender;

import java.util.List;
import java.util.Map;

/**
 * The builder side of model extension: listeners register extenders and are told when a model was
 * written.
 */
public interface IModelExtenderProvider {

	final class Event {
		private final String extension;

		public Event(String extension) {
			this.extension = extension;
		}

		/** The kind of the model that was written, e.g. "entity". */
		public String getExtension() {
			return extension;
		}

		public interface Listener {
			void modelExtended(Event event);
		}

		public interface Source {
			void addListener(Listener listener);

			void removeListener(Listener listener);

			List<Listener> getListenerList();

			/** Keeps a description of the extender's model file for the listener. */
			void addExtension(Listener listener, BaseExtender extender);

			Map<String, ModelInstanceDescription> getModelInstanceDescriptionMap(Listener listener);

			void clearAll();
		}
	}
}
