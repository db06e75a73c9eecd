import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;

import libs.epixx.gfx.Sequencer;
import libs.epixx.gfx.animations.ButtonAnimation;
import libs.epixx.gfx.animations.LabelAnimation;
import libs.epixx.gfx.animations.WindowAnimation;
import libs.epixx.sfx.SoundManager;
import libs.epixx.swing.TreeObject;
import libs.epixx.swing.TreePanel;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/**
 * The gfx library as its caller uses it: a Frame holding a started Sequencer that shows a window
 * with a label and a button, whose click plays a sound through SoundManager, beside a TreePanel
 * in a scroll pane showing a small XMLTree. Run it from the repository root (see README.md); the
 * art and the sound beside it are blank placeholders. Closing the frame ends it.
 */
public class GfxExample
{
	public static void main(String[] args) throws Exception
	{
		Frame frame = new Frame("gfx example");
		frame.setLayout(new BorderLayout());
		Sequencer sequencer = new Sequencer(320, 240, frame);
		frame.add(sequencer, BorderLayout.CENTER);

		XMLTree tree = new XMLTree("<game name=\"Game\"><hero name=\"Ann\" level=\"3\" TreeTableSorting=\"level\"/>"
			+ "<hero name=\"Bob\" level=\"5\" TreeTableSorting=\"level\"/><map name=\"Castle\"/></game>");
		expand(tree.getRoot());
		TreePanel panel = new TreePanel("tree", 150);
		panel.setTree(tree);
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setPreferredSize(new Dimension(220, 240));
		frame.add(scrollPane, BorderLayout.EAST);

		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		frame.pack();
		frame.setVisible(true);

		// the window is the root of the Sequencer's tree; the label and the button are its children
		WindowAnimation window = new WindowAnimation("example/window.png", 20, 20, 280, 200);
		LabelAnimation label = new LabelAnimation(20, 30, 240, 30);
		label.setText("Hello from the Sequencer");
		int[] clicks = {0};
		ButtonAnimation button = new ButtonAnimation("example/button.png", 90, 110, 100, e ->
		{
			SoundManager.playManagedSound("example/click.wav");
			label.setText("Clicked " + (++clicks[0]) + " time(s)");
			System.out.println("button: " + e.getActionCommand());
		});
		button.setText("Play");
		button.setActionCommand("play");
		window.addChild(label);
		window.addChild(button);

		sequencer.setFillColor(Color.black);
		sequencer.setRoot(window);
		sequencer.start();
	}

	/** Gives each node a TreeObject, expanded, so the panel shows the whole tree. */
	private static void expand(XMLNode node)
	{
		TreeObject object = new TreeObject();
		object.setExpanded(true);
		node.setObject(object);
		XMLNode child = node.getChild();
		for (int i = node.countChildren(); i > 0; i--, child = child.getNext())
			expand(child);
	}
}
