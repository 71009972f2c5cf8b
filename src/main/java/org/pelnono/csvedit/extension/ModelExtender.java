/*
 * Drives a chain of extenders that each add generated elements for one adapter to a different
 * model. The constructor creates one extender per model and injects their members from a Guice
 * injector. extendModels registers this object as listener and every extender with the event
 * source, then runs only the entity extender directly. Each later step runs from modelExtended,
 * keyed by the name of the model that finished: entity starts dto, authorization and data
 * interchange; authorization starts datamart; data starts action; dto, action or datamart start
 * table and dialog; table and dialog start perspective; perspective starts menu, and menu ends the
 * run. A failing step removes this listener, and an exception or a finished menu also clears the
 * source.
 */
package org.pelnono.csvedit.extension;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.util.Modules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.IModelExtenderProvider;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderModule;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelInstanceDescription;
import org.eclipse.xtext.ui.shared.SharedStateModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelExtender implements IModelExtenderProvider.Event.Listener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ModelExtender.class);

	@Inject
	private IModelExtenderProvider.Event.Source modelExtenderBuilder;
	
	/**
	 * The injector is built in a field initializer, which runs before the constructor body, so it
	 * is ready for the injectMembers calls there; bindings from ModelExtenderModule replace those
	 * of SharedStateModule wherever both bind the same key.
	 */
	private Injector injector = Guice.createInjector(Modules.override(new SharedStateModule()).with(new ModelExtenderModule()));
	
	private EntityExtender entityExtender;
	private DtoExtender dtoExtender;
	private DataInterchangeExtender dataInterchangeExtender;
	private DatamartExtender datamartExtender;
	private TableExtender tableExtender;
	private DialogExtender dialogExtender;
	private PerspectiveExtender perspectiveExtender;
	private MenuExtender menuExtender;
	private ActionExtender actionExtender;
	private AuthorizationExtender authorizationExtender;
		
	public ModelExtender(CSVAdapter adapter) {
		// Fills modelExtenderBuilder, which both extendModels and modelExtended rely on.
		injector.injectMembers(this);
		
		// All extenders get the same adapter, so every generated element is named after the same
		// identifier.
		entityExtender = new EntityExtender(adapter);
		injector.injectMembers(entityExtender);
		dtoExtender = new DtoExtender(adapter);
		injector.injectMembers(dtoExtender);
		dataInterchangeExtender = new DataInterchangeExtender(adapter);
		injector.injectMembers(dataInterchangeExtender);
		datamartExtender = new DatamartExtender(adapter);
		injector.injectMembers(datamartExtender);
		actionExtender = new ActionExtender(adapter);
		injector.injectMembers(actionExtender);
		tableExtender = new TableExtender(adapter);
		injector.injectMembers(tableExtender);
		dialogExtender = new DialogExtender(adapter);
		injector.injectMembers(dialogExtender);
		perspectiveExtender = new PerspectiveExtender(adapter);
		injector.injectMembers(perspectiveExtender);
		menuExtender = new MenuExtender(adapter);
		injector.injectMembers(menuExtender);
		authorizationExtender = new AuthorizationExtender(adapter);
		injector.injectMembers(authorizationExtender);
	}
	
	protected void extendModels() throws Exception {
		// Removing before adding makes the registration start from a known state if this method is
		// called again on the same instance.
		modelExtenderBuilder.removeListener(this);
		modelExtenderBuilder.addListener(this);
		
		// Every extender is registered under this listener, so
		// getModelInstanceDescriptionMap(this) later holds the descriptions of all of them, which
		// the extenders read from one another by extension name.
		modelExtenderBuilder.addExtension(this, entityExtender);
		modelExtenderBuilder.addExtension(this, dtoExtender);
		modelExtenderBuilder.addExtension(this, dataInterchangeExtender);
		modelExtenderBuilder.addExtension(this, datamartExtender);
		modelExtenderBuilder.addExtension(this, actionExtender);
		modelExtenderBuilder.addExtension(this, authorizationExtender);
		modelExtenderBuilder.addExtension(this, tableExtender);
		modelExtenderBuilder.addExtension(this, dialogExtender);
		modelExtenderBuilder.addExtension(this, perspectiveExtender);
		modelExtenderBuilder.addExtension(this, menuExtender);
		
		// Logs the extension names registered for every listener of the source, not only for this
		// one.
		for (IModelExtenderProvider.Event.Listener listener : modelExtenderBuilder.getListenerList()) {
			Map<String, ModelInstanceDescription> packageDeltas = modelExtenderBuilder.getModelInstanceDescriptionMap(listener);
	        for(String ext : packageDeltas.keySet()) {
	    		LOGGER.debug("modelExtenderBuilder added {}", ext);
	        }
		}

		// Only the entity step starts here; all later steps run from modelExtended. If it fails
		// the listener is removed, so no later step runs.
		if (!entityExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
			modelExtenderBuilder.removeListener(this);
			LOGGER.error("extending EntityModel failed");
			return;
		}
	}
	
	@Override
	public void modelExtended(IModelExtenderProvider.Event event) {
		try {
			// A break inside a case leaves the whole switch, so the first failing extender in a
			// case skips the rest of that case; for example, if dto fails after entity,
			// authorization and data interchange are not run.
			switch(event.getExtension()) {
				case "entity":{
					LOGGER.debug("entity finished");
					if (!dtoExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
						LOGGER.error("extending DtoModel failed");
						modelExtenderBuilder.removeListener(this);
						break;
					}
					if (!authorizationExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
						LOGGER.error("extending AuthorizationModel failed");
						modelExtenderBuilder.removeListener(this);
						break;
					}
					if (!dataInterchangeExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
						LOGGER.error("extending DatainterchangeModel failed");
						modelExtenderBuilder.removeListener(this);
						break;
					}
				}break;
				// These three events arrive in whatever order their models finish. The table step
				// waits until both the datamart and action descriptions have a resource
				// description. The dialog step needs only the action description and runs on each
				// of these events once it is present.
				case "dto":
				case "action":
				case "datamart":{
                	LOGGER.debug("datamart, action or dtomodel finished");
    				if(modelExtenderBuilder.getModelInstanceDescriptionMap(this).get("datamart").getResourceDescription()!=null &&
    				   modelExtenderBuilder.getModelInstanceDescriptionMap(this).get("action").getResourceDescription() !=null) {
        				LOGGER.debug("datamart and action finished");
    					if (!tableExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
    							LOGGER.error("extending TableModel failed");
    							modelExtenderBuilder.removeListener(this);
    							break;
    					}
    				}
    				if(modelExtenderBuilder.getModelInstanceDescriptionMap(this).get("action").getResourceDescription() !=null) {
    					LOGGER.debug("dtomodel and action finished");
    					if (!dialogExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
    						LOGGER.error("extending Dialog failed");
    						modelExtenderBuilder.removeListener(this);
    						break;
    					}
    				}
				}break;
				case "data":{
					LOGGER.debug("datainterchange finished");
					// The action step runs here, and the table and dialog steps wait for its
					// description.
					if (!actionExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
						LOGGER.error("extending ActionModel failed");
						modelExtenderBuilder.removeListener(this);
						break;
					}
				}break;
				case "authorization": {
					LOGGER.debug("authorization finished");
					// Datamart runs only after authorization has finished, and the table step in
					// turn waits for datamart.
					if (!datamartExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
						LOGGER.error("extending DatamartModel failed");
						modelExtenderBuilder.removeListener(this);
						break;
					}
				}break;
				case "table":
				case "dialog": {
					LOGGER.debug("table or dialog finished");
					
					// PerspectiveExtender looks up both a table and a dialog, so it runs only when
					// both descriptions exist; whichever of the two events comes second triggers
					// it.
					if(modelExtenderBuilder.getModelInstanceDescriptionMap(this).get("dialog").getResourceDescription()!=null &&
					   modelExtenderBuilder.getModelInstanceDescriptionMap(this).get("table").getResourceDescription() !=null) {
					
						if (!perspectiveExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {							
							LOGGER.error("extending PerspectiveModel failed");
							modelExtenderBuilder.removeListener(this);
							break;
					    }
					}

				}break;
				case "perspective": {
					LOGGER.debug("perspective finished");
					if (!menuExtender.extendModel(modelExtenderBuilder.getModelInstanceDescriptionMap(this))) {
						LOGGER.error("extending MenuModel failed");
						modelExtenderBuilder.removeListener(this);
						break;
					}
				}break;
				case "menu": {
					LOGGER.debug("menu finished");
					// Menu is the last step, so the listener is removed and the source cleared to
					// end the run.
					modelExtenderBuilder.removeListener(this);
					modelExtenderBuilder.clearAll();
				}break;
				default:{
					// An unknown name is only logged; the listener stays registered and no step
					// runs.
					LOGGER.error("unknown model finished with extension {}", event.getExtension());
				}
			}
		} catch (Exception e) {
			// The stack trace is rendered into a string so the whole trace goes into one error
			// entry; the listener is then removed and the source cleared, which stops the chain.
			StringWriter sw = new StringWriter();
	        e.printStackTrace(new PrintWriter(sw));
			LOGGER.error(sw.toString());
			modelExtenderBuilder.removeListener(this);
			modelExtenderBuilder.clearAll();
		}
	}
}
