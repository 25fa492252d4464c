/*
 * Chooses village leaders and stores their method_5845() strings on the profile, with an empty
 * string for any post left unfilled. The chief is the first villager in the sort order. The
 * logistics lead and guard captain are the first villagers whose resolved role matches. The
 * coordinator is the logistics lead, or else the first villager other than the chief.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1646;

public final class VillageHierarchyService {
    public void assignLeadership(VillageProfile profile, List<class_1646> villagers,
            Function<class_1646, VillageRole> roleResolver) {
        if (profile == null) {
            return;
        }
        if (villagers == null || villagers.isEmpty()) {
            // An empty or null list clears all four leadership posts.
            profile.setLeadership("", "", "", "");
            return;
        }

        List<class_1646> sorted = new ArrayList<>(villagers);
        // Works on a copy, so the caller's list keeps its null entries and those for which
        // method_31481() is true.
        sorted.removeIf(v -> v == null || v.method_31481());
        // Highest villager level first, ties broken by UUID string.
        sorted.sort(Comparator
                .comparingInt((class_1646 villager) -> villager.method_7231().method_16925()).reversed()
                .thenComparing(villager -> villager.method_5845()));

        // If every entry was filtered out, the posts are cleared the same way.
        if (sorted.isEmpty()) {
            profile.setLeadership("", "", "", "");
            return;
        }

        class_1646 chief = sorted.get(0);
        // One villager can hold several posts, for example the chief when its role matches.
        class_1646 logisticsLead = findFirstByRole(sorted, roleResolver, VillageRole.LOGISTICIAN);
        class_1646 guardCaptain = findFirstByRole(sorted, roleResolver, VillageRole.GUARD);
        class_1646 coordinator = logisticsLead != null ? logisticsLead : pickCoordinatorFallback(sorted, chief);

        profile.setLeadership(
                chief.method_5845(),
                coordinator == null ? "" : coordinator.method_5845(),
                guardCaptain == null ? "" : guardCaptain.method_5845(),
                logisticsLead == null ? "" : logisticsLead.method_5845());
    }

    private class_1646 findFirstByRole(List<class_1646> sorted, Function<class_1646, VillageRole> roleResolver,
            VillageRole expected) {
        // Without a resolver, the logistics lead and guard captain stay empty and the coordinator
        // comes from the fallback.
        if (roleResolver == null) {
            return null;
        }
        for (class_1646 villager : sorted) {
            if (roleResolver.apply(villager) == expected) {
                return villager;
            }
        }
        return null;
    }

    private class_1646 pickCoordinatorFallback(List<class_1646> sorted, class_1646 chief) {
        for (class_1646 villager : sorted) {
            // Villagers are compared by method_5667() value. With a single villager the loop finds
            // no other, so the chief also becomes coordinator.
            if (!villager.method_5667().equals(chief.method_5667())) {
                return villager;
            }
        }
        return chief;
    }
}
