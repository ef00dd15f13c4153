/*
 * Shows modal message dialogs over the currently active window, first stopping any progress
 * display, with the dialog title formed from the application name plus an optional suffix. The
 * parameter variants build their text by filling localized patterns through MessageFormat.
 */
package it.smart.hhr;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.rules.RuleTest;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;

public class ShowMessage {

	/**
	 * A blank title leaves only the application name; otherwise ": " and the title are appended to
	 * it.
	 */
	public static void show(String title, String message, int messageType) {
		if (StringUtils.isBlank(title)) {
			title = "";
		}
		else {
			title = ": " + title;
		}
		ProgressUtil.stop();
		Window theWindow = ActiveWindowTracker.findActiveWindow();
		JOptionPane.showMessageDialog(theWindow, message,
				ARes.getApplicationName() + title, messageType);
	}

	public static void showWarning(Parameter param, String text) {
		show(param.getNameLang(), text, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The pattern receives {0} the new value, {1} the parameter's localized name and {2} the old
	 * value.
	 */
	public static void showWarning(Parameter param, String value, String oldValue) {
		Object[] objs = { value, param.getNameLang(), oldValue };
		String text = MessageFormat.format(LRes.getString("PARAMETER_MESSAGE_ERROR"), objs);
		show(param.getNameLang(), text, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The pattern receives {0} the left operand's name, {1} the condition, {2} the right operand's
	 * name and {3} the old value.
	 */
	public static void showWarningRuleTest(Parameter param, RuleTest rule, String oldValue) {
		Object[] objs = { rule.left.getNameLang(), rule.getCondition(), rule.rigth.getNameLang(), oldValue };
		String text = MessageFormat.format(LRes.getString("PARAMETER_RULETEST_MESSAGE_ERROR"), objs);
		show(param.getNameLang(), text, JOptionPane.WARNING_MESSAGE);
	}

}
