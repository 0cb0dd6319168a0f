package com.obterel.vk6000.Activities;

/**
 * The log screen of dedicated mode, opened from DedicatedManagementActivity. It is the same log
 * browser as LoadLogActivity, whose fragments expect a LoadLogActivity host; Back returns to the
 * dedicated home screen.
 */
public class DeviceLogActivity extends LoadLogActivity {
}
