package com.obterel.vk6000.Module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obterel.vk6000.Model.ObjectBook.ButtonProperties;
import com.obterel.vk6000.Model.ObjectBook.UIButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One click of a button, as VKButtonOnClickListener starts it: the button's state machine leaves
 * its default state, comes back when the button can't run, and ends itself a second later.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonStateMachineTest {

    @Test
    public void clickOnAButtonThatCantRunReturnsToDefaultAndQuits() {
        UIButton button = new UIButton();
        button.setObjId("00000012");
        button.setButtonProperties(new ButtonProperties());
        ButtonStateMachine machine = new ButtonStateMachine(button.getObjId(), button);
        button.setStateMachine(machine);
        // The looper is kept because getHandler returns null once the machine has quit.
        Looper looper = machine.getHandler().getLooper();

        // Idling lets the machine reach its initial state before the click.
        shadowOf(looper).idle();
        assertTrue(machine.isDefaultState());

        // With no viewer open the button is reported disabled (11), so CheckButton goes back to
        // Default, which ends the machine one second later.
        machine.sendMessage(ButtonStateMachine.MSG_CLICK);
        shadowOf(looper).idle();
        assertTrue(machine.isDefaultState());
        // Right after the click the machine is back in Default but has not quit yet.
        assertFalse(machine.getHandler() == null);

        // Moves the looper clock 1000 ms to the delayed quit.
        shadowOf(looper).idleFor(Duration.ofMillis(1000));
        assertNull(machine.getHandler());
        // A message after the end, like the reset ObjectBook.resetButtonState sends, is dropped.
        machine.sendMessage(ButtonStateMachine.MSG_ENCOUNTERERROR);
        assertTrue(machine.isDefaultState());
    }
}
