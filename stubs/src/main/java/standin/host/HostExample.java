package standin.host;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.XMLMemento;

/**
 * Stand-in for the dashboard host program: does the host's part for this plug-in and no more. It
 * creates the plug-in's activator, restores the product tree saved in the file named by the system
 * property host.tree through the element factory that plugin.xml registers, and reads commands on
 * standard input: new, tree, get SLOT OID, set SLOT OID VALUE, export SLOT N, remove, quit. Each
 * value change of a mapped parameter that a device reports is printed as OID = VALUE.
 */
public class HostExample {
	private final TreeParent root = Activator.getDefault().getProductTreeManager().getProductTreeRoot();
	private final File treeFile = new File(System.getProperty("host.tree",
		System.getProperty("user.home") + "/.tallarix/host-tree.xml"));
	private final Set<Device> watched = ConcurrentHashMap.newKeySet();
	private final XMLMemento pluginXml;

	private HostExample() throws Exception {
		try (Reader r = new InputStreamReader(HostExample.class.getResourceAsStream("/plugin.xml"),
				StandardCharsets.UTF_8)) {
			pluginXml = XMLMemento.createReadRoot(r);
		}
	}

	public static void main(String[] args) throws Exception {
		new com.tallarix.midi.rice.Activator();
		HostExample host = new HostExample();
		host.restore();
		host.printTree(host.root, "");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			try {
				host.command(line.trim().split("\\s+", 4));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		host.save();
		System.exit(0);
	}

	/**
	 * The class that plugin.xml registers at the extension point, under id (any, when null).
	 */
	private Object create(String point, String element, String id) throws Exception {
		for (IMemento extension : pluginXml.getChildren("extension")) {
			for (IMemento e : extension.getChildren(element)) {
				if (point.equals(extension.getString("point")) && (id == null || id.equals(e.getString("id")))) {
					return Class.forName(e.getString("class")).getDeclaredConstructor().newInstance();
				}
			}
		}
		throw new IllegalStateException("plugin.xml registers no " + element + " " + id);
	}

	private void restore() throws Exception {
		if (treeFile.exists()) {
			try (Reader r = new FileReader(treeFile, StandardCharsets.UTF_8)) {
				for (IMemento item : XMLMemento.createReadRoot(r).getChildren("item")) {
					IElementFactory factory = (IElementFactory) create("org.eclipse.ui.elementFactories", "factory",
						item.getString("factory"));
					IAdaptable element = factory.createElement(item);
					if (element instanceof TreeObject) {
						root.addChild((TreeObject) element);
					}
				}
			}
		}
		watchDevices();
	}

	private void save() throws Exception {
		XMLMemento memento = XMLMemento.createWriteRoot("tree");
		for (TreeObject o : root.getChildren()) {
			if (o instanceof IPersistableElement) {
				IMemento item = memento.createChild("item");
				item.putString("factory", ((IPersistableElement) o).getFactoryId());
				((IPersistableElement) o).saveState(item);
			}
		}
		treeFile.getParentFile().mkdirs();
		try (Writer w = new FileWriter(treeFile, StandardCharsets.UTF_8)) {
			memento.save(w);
		}
	}

	/**
	 * Prints the value changes of each connected device's mapped parameters: those in its table
	 * that are neither settings (params.*) nor numbered.
	 */
	private void watchDevices() {
		for (Device device : DashboardSettings.getFrameConnectionManager().getDevices()) {
			if (watched.add(device)) {
				device.addDeviceListener(new DeviceListener() {
					@Override
					public void paramChanged(Device d, Param<?> p) {
						String oid = p.getOid().toString();
						if (d.getParams().get(p.getOid()) == p && !oid.startsWith("params.") && !oid.startsWith("0x")) {
							System.out.println(oid + " = " + p);
						}
					}
				});
			}
		}
	}

	private void command(String[] words) throws Exception {
		switch (words[0]) {
			case "new":
				Shell shell = new Shell(Display.getDefault());
				INewWizard wizard = (INewWizard) create("org.eclipse.ui.newWizards", "wizard", null);
				wizard.init(null, StructuredSelection.EMPTY);
				new WizardDialog(shell, wizard).open();
				watchDevices();
				printTree(root, "");
				break;
			case "tree":
				printTree(root, "");
				break;
			case "get":
				System.out.println(words[2] + " = " + device(words[1]).locateParam(words[2]));
				break;
			case "set":
				device(words[1]).requestParamChange(device(words[1]).locateParam(words[2]),
					words[3].matches("-?\\d+") ? (Object) Integer.valueOf(words[3]) : words[3]);
				break;
			case "export":
				ExternalObject eo = device(words[1]).getExternalObject(Integer.parseInt(words[2]));
				String text = eo == null ? "none" : new String(eo.getData(), StandardCharsets.UTF_8);
				System.out.println(eo == null || text.indexOf(0) < 0 ? text
					: eo.getType() + ", " + eo.getData().length + " bytes");
				break;
			case "remove":
				for (TreeObject o : root.getChildren()) {
					if (o instanceof IRemovableTreeObject && ((IRemovableTreeObject) o).isRemoveEnabled()) {
						((DefaultFrameWrapper) o).close();
					}
				}
				printTree(root, "");
				break;
			default:
				System.out.println("commands: new, tree, get SLOT OID, set SLOT OID VALUE, export SLOT N, remove, quit");
		}
	}

	private Device device(String slot) {
		for (TreeObject o : root.getChildren()) {
			if (o instanceof DefaultFrameWrapper
					&& ((DefaultFrameWrapper) o).getFrame().getDevices().get(Integer.parseInt(slot)) != null) {
				return ((DefaultFrameWrapper) o).getFrame().getDevices().get(Integer.parseInt(slot));
			}
		}
		throw new IllegalArgumentException("no device in slot " + slot);
	}

	private void printTree(TreeObject node, String indent) {
		if (node instanceof DefaultDeviceWrapper) {
			Device d = ((DefaultDeviceWrapper) node).getDevice();
			System.out.println(indent + "slot " + d.getSlot() + ": " + d.getPrimaryIdentifier()
				+ (d.isOnline() ? " (online)" : " (offline)"));
		} else if (node instanceof DefaultFrameWrapper) {
			System.out.println(indent + node.getDisplayName() + ": " + ((DefaultFrameWrapper) node).getFrame().getStatusText());
		} else {
			System.out.println(indent + node.getDisplayName());
		}
		if (node instanceof TreeParent) {
			for (TreeObject child : ((TreeParent) node).getChildren()) {
				printTree(child, indent + "  ");
			}
		}
	}
}
