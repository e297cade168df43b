package com.peltatro.app;

import com.peltatro.app.fragment.DashboardFragment;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J5-J7: the chosen property opens the role's shell and dashboard. */
public class MainActivityTest extends PortalTest {

    @Test
    public void managementOfSecondPropertyOpensDashboard() {
        MainActivity main = mainAs("multi@example.com", "management", "p2");
        assertTrue(shown(main) instanceof DashboardFragment);
    }
}
