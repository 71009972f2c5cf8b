// Stand-in (stubs/) for the Eclipse launcher: boots the platform over the class path with Atomos,
// starts the workbench with a minimal advisor, imports the CSV file's project and opens the file.
package host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;

public final class Launcher {

	private Launcher() {
	}

	/** Starts the framework with its workspace under the given folder, and every bundle in it. */
	public static Framework boot(File area) throws BundleException {
		Framework framework = Atomos.newAtomos().newFramework(Map.of(
				"osgi.instance.area", new File(area, "workspace").toURI().toString(),
				"org.osgi.framework.storage", new File(area, "framework").getAbsolutePath(),
				"org.osgi.framework.storage.clean", "onFirstInit"));
		framework.start();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (bundle.getHeaders().get("Fragment-Host") == null) {
				try {
					bundle.start();
				} catch (BundleException e) {
					System.err.println("not started: " + bundle.getSymbolicName());
				}
			}
		}
		// the workbench looks up the context of the application that runs it
		framework.getBundleContext().registerService(IApplicationContext.class, new ApplicationContext(), null);
		return framework;
	}

	/** Imports the project in the folder into the workspace, unless it is there, and opens it. */
	public static IProject importProject(File folder) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace
				.loadProjectDescription(new Path(new File(folder, ".project").getAbsolutePath()));
		IProject project = workspace.getRoot().getProject(description.getName());
		if (!project.exists()) {
			project.create(description, null);
		}
		project.open(null);
		return project;
	}

	/** Arguments: the CSV file, in a folder that holds an Eclipse project. */
	public static void main(String[] args) throws Exception {
		File csv = new File(args[0]).getAbsoluteFile();
		Framework framework = boot(new File("target/run"));
		importProject(csv.getParentFile());
		IFile file = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(csv.toURI())[0];
		// a perspective that shows the editor area only
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(("<plugin><extension point=\"org.eclipse.ui.perspectives\">"
				+ "<perspective id=\"host.perspective\" name=\"CSV to App\" class=\"host.Launcher$EditorArea\"/>"
				+ "</extension></plugin>").getBytes(StandardCharsets.UTF_8)),
				ContributorFactoryOSGi.createContributor(FrameworkUtil.getBundle(Launcher.class)), false, null, null,
				((ExtensionRegistry) registry).getTemporaryUserToken());
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "host.perspective";
			}

			@Override
			public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
				return new WorkbenchWindowAdvisor(configurer) {
					@Override
					public void preWindowOpen() {
						getWindowConfigurer().setInitialSize(new Point(1000, 700));
						getWindowConfigurer().setTitle("CSV to App");
					}
				};
			}

			@Override
			public void postStartup() {
				try {
					IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
				} catch (PartInitException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		display.dispose();
		framework.stop();
		framework.waitForStop(10000);
		// The workbench's return code is dropped and the process always exits with 0, so a restart
		// the workbench asks for is not carried out, unlike the Eclipse launcher, which relaunches
		// on that code.
		System.exit(0);
	}

	public static final class EditorArea implements IPerspectiveFactory {
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(true);
		}
	}

	private static final class ApplicationContext implements IApplicationContext {
		public Map<String, Object> getArguments() {
			return Map.of(APPLICATION_ARGS, new String[0]);
		}

		/**
		 * This body is empty here, whereas Equinox uses this call to take down the splash screen.
		 */
		public void applicationRunning() {
		}

		public String getBrandingApplication() {
			return null;
		}

		public String getBrandingName() {
			return null;
		}

		public String getBrandingDescription() {
			return null;
		}

		public String getBrandingId() {
			return null;
		}

		public String getBrandingProperty(String key) {
			return null;
		}

		public Bundle getBrandingBundle() {
			return null;
		}

		/**
		 * This call is ignored here, whereas Equinox uses it to pass on the exit value of an
		 * application that returned EXIT_ASYNC_RESULT.
		 */
		public void setResult(Object result, IApplication application) {
		}
	}
}
