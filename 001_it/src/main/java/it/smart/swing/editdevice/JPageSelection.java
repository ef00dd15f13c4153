/*
 * Shows the device's pages as a tree and opens each selected page as a JPage editor tab, keeping
 * the tree, the tabs and the PageManager's selected page in step. The shared state is the
 * PageManager's "PAGE_SELECTED" property. Picking a tree node or switching tab sets it, and two
 * listeners react by selecting the matching tree node and by opening or focusing that page's tab.
 * Opened tabs are tracked in a Page-to-JPage map and capped at maxNumPage, with older closable
 * tabs evicted first. Only the tree, and an optional image below it, sit in this panel; the tabbed
 * pane is handed out through getJTabbedPaneEditor.
 */
package it.smart.swing.editdevice;

import it.smart.hhr.configuration.Page;
import it.smart.hhr.device.PageManager;
import it.smart.swing.component.closetab.CloseableTabbedPane;
import it.smart.swing.component.closetab.CloseableTabbedPaneListener;
import it.smart.swing.util.JUtil;
import it.smart.util.ARes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.StringUtils;

public class JPageSelection extends JPanel {
    private PageManager pageManager;
    private JTree jTree;
    private DefaultTreeModel treeModel;
    private CloseableTabbedPane jTabbedPaneEditor;
    /**
     * Maps each Page to its open JPage tab, so that selecting an already open page reuses its tab
     * instead of adding a duplicate; entries are removed when a tab closes or is evicted.
     */
    private Map pagePanelMap = new HashMap();

    /**
     * Tab count at which viewPagePanel evicts a tab before adding one: with 5 tabs open, opening a
     * sixth page first removes the tab at index 1.
     */
    private int maxNumPage = 5;
    /**
     * Stays null unless the device id names a non-empty image, in which case the image is shown
     * under the tree.
     */
    private Icon backgroundImage = null;

    public JPageSelection(PageManager _pageManager) {
        super(new BorderLayout());
        this.pageManager = _pageManager;

        String image = pageManager.getDeviceManager().getDeviceId().getImage();
        if (StringUtils.isNotEmpty(image))
            backgroundImage = JUtil.getIcon(image);

        // Both init methods register their PAGE_SELECTED listeners before the root is selected, so
        // that selection opens the root tab and highlights the root node.
        initTree();
        initEditorPanel();
        pageManager.setPageSelected(pageManager.getPageRoot());
        add(jTree, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // A missing colour leaves the default background, and the image label is then left
        // non-opaque.
        Color color = ARes.getColor("UIColor_Tree.background");
        if (color != null) {
            setBackground(color);
        }

        if (backgroundImage != null) {
            JLabel jl = new JLabel(backgroundImage);
            jl.setBorder(BorderFactory.createEmptyBorder());
            if (color != null) {
                jl.setBackground(color);
                jl.setOpaque(true);
            }
            add(jl, BorderLayout.SOUTH);
        }
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    private void initTree() {
        // The tree is built once from the page hierarchy at construction; nothing in this class
        // rebuilds it later.
        DefaultMutableTreeNode rootNode = populateTree();
        treeModel = new DefaultTreeModel(rootNode);

        jTree = new JTree();
        jTree.setShowsRootHandles(true);
        // A JTree shows tooltips only after it is registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(jTree);

        jTree.setModel(treeModel);

        // Single selection ensures that getLastSelectedPathComponent maps to exactly one page.
        jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        pageManager.addPropertyChangeListener("PAGE_SELECTED", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Page page = pageManager.getPageSelected();
                // A cleared page selection clears the tree selection; any other page is looked up
                // and its node selected.
                if (page == null) {
                    jTree.setSelectionPath(null);
                    return;
                }
                searchAndExpand(page);
            }
        });
        jTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();
                // The node is null when the selection is cleared, for example by
                // setSelectionPath(null) above, and returning here avoids pushing null back into
                // the manager.
                if (node == null) return;
                // Every node holds a Page, because populateTree and populateNode store one in each
                // node.
                Page page = (Page) node.getUserObject();
                pageManager.setPageSelected(page);
            }
        });
    }

    private void initEditorPanel() {
        jTabbedPaneEditor = new CloseableTabbedPane();

        getJTabbedPaneEditor().addCloseableTabbedPaneListener(new CloseableTabbedPaneListener() {
            // Returning true lets the close go ahead and drops the page from the map; any
            // component that is not a JPage cannot be closed.
            public boolean closeTab(int tabIndexToClose) {
                Object selection = getJTabbedPaneEditor().getComponent(tabIndexToClose);
                if (selection instanceof JPage) {
                    JPage jpPage = (JPage) selection;
                    removePagePanel(jpPage);
                    return true;
                } else return false;
            }

        });

        getJTabbedPaneEditor().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                // Switching tabs publishes that tab's page as the selected one, which in turn
                // moves the tree selection through the PAGE_SELECTED listener.
                Object selection = getJTabbedPaneEditor().getSelectedComponent();
                if (selection instanceof JPage) {
                    JPage jpPage = (JPage) selection;
                        pageManager.setPageSelected(jpPage.getPage());
                }
            }
        });

        pageManager.addPropertyChangeListener("PAGE_SELECTED", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Page page = pageManager.getPageSelected();
                // A cleared selection leaves the open tabs as they are.
                if (page == null)
                    return;
                viewPagePanel(page);
            }
        });
    }

    /**
     * Only the map entry is removed here; the tab itself is taken out by the caller or by the
     * closing pane. Once the map is empty, the selection is cleared, which also clears the tree
     * selection.
     */
    private void removePagePanel(JPage pagePanel) {
        if (pagePanel != null) {
            pagePanelMap.remove(pagePanel.getPage());
            if (pagePanelMap.isEmpty()) {
                pageManager.setPageSelected(null);
            }
        }
    }

    private void viewPagePanel(Page page) {
        JPage pagePanel = (JPage) pagePanelMap.get(page);
        if (pagePanel == null) {
            // Index 0 holds the root tab, added first at construction and never closable, so
            // eviction takes index 1. For example, with 5 tabs open, the tab at index 1 is dropped
            // from both the map and the pane.
            if (getJTabbedPaneEditor().getComponentCount() >= maxNumPage) {
                JPage o = (JPage) getJTabbedPaneEditor().getComponentAt(1);

                removePagePanel(o);
                getJTabbedPaneEditor().remove(o);
            }
            pagePanel = new JPage(page, pageManager.getDeviceManager());
            // The root page's tab is non-closable, which keeps it at index 0.
            if (page.equals(pageManager.getPageRoot()))
                getJTabbedPaneEditor().addTabNonClosable(page.toString(), null, pagePanel);
            else
                getJTabbedPaneEditor().addTab(page.toString(), pagePanel);
            pagePanelMap.put(page, pagePanel);
        }
        getJTabbedPaneEditor().setSelectedComponent(pagePanel);
        // Opening or focusing a tab also selects and reveals its tree node.
        searchAndExpand(pagePanel.getPage());
    }

    /**
     * Selecting the found path fires the tree selection listener, which sets the page as selected.
     * If no node holds the object, nothing changes.
     */
    public void searchAndExpand(Object object) {
        TreeNode[] path = search((DefaultMutableTreeNode) treeModel.getRoot(), object);
        if (path != null) {
            TreePath treePath = new TreePath(path);
            jTree.scrollPathToVisible(treePath);
            jTree.setSelectionPath(treePath);
        }
    }

    /**
     * Depth-first search in pre-order that stops at the first node whose user object equals the
     * target, returning the root-first path or null. With root R, children A and B, and C under B,
     * searching C visits R, A, B, C and returns [R, B, C].
     */
    private TreeNode[] search(DefaultMutableTreeNode node, Object object) {
        TreeNode[] path = null;
        if (node.getUserObject().equals(object)) {
            path = treeModel.getPathToRoot(node);
        } else {
            for (int i = 0, n = treeModel.getChildCount(node); i < n && path == null; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeModel.getChild(node, i);
                path = search(child, object);
            }
        }
        return path;
    }

    public void expandAll(JTree tree, boolean expand) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        // Traverse tree from root
        expandAll(tree, new TreePath(root), expand);
    }

    /**
     * Recursion reaches every descendant before the parent path is expanded or collapsed.
     */
    private void expandAll(JTree tree, TreePath parent, boolean expand) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, expand);
            }
        }

        // Expansion or collapse must be done bottom-up
        if (expand) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    /**
     * The root node holds the root page itself, and each page in its pages list is added beneath
     * it recursively, in list order.
     */
    private DefaultMutableTreeNode populateTree() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(pageManager.getPageRoot(), true);

        for (Iterator it = pageManager.getPageRoot().pages.iterator(); it.hasNext(); ) {
            Page page = (Page) it.next();
            populateNode(page, rootNode);
        }
        return rootNode;
    }

    /**
     * Every node is created to allow children, leaves included, and child pages are added
     * depth-first in list order.
     */
    private void populateNode(Page page, DefaultMutableTreeNode nodeParent) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(page, true);
        nodeParent.add(node);
        for (Iterator it = page.pages.iterator(); it.hasNext(); ) {
            Page pageChild = (Page) it.next();
            populateNode(pageChild, node);
        }
    }

    /**
     * The tabbed pane is created in initEditorPanel but not added to this panel, so callers place
     * it through this getter.
     */
    public CloseableTabbedPane getJTabbedPaneEditor() {
        return jTabbedPaneEditor;
    }
}
