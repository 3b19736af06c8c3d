package se.valvafen.realearth.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Floor plans laid out from a building plan, as the painter and the API get them. */
class InteriorTest {
    /**
     * Both a house and a warehouse get the same one-storey plan; each must end up with exactly one
     * entrance, at the plan door's x of 6.
     */
    @Test
    void aOneStoreyBuildingIsEnteredByItsPlanDoorAlone() {
        for (BuildingPlan.Use use : new BuildingPlan.Use[]{BuildingPlan.Use.HOUSE, BuildingPlan.Use.WAREHOUSE}) {
            // A 12 by 9 block footprint with its door in the middle of the south wall.
            var plan = new BuildingPlan(1, List.of(new double[]{0, 0, 12, 0, 12, 9, 0, 9}), 64, 1, 5, 0,
                    null, 0, BuildingPlan.Style.PLAINS, 0, -1, List.of(), List.of(new int[]{6, 8, 2}),
                    use, null, List.of(), null, 0, 0);
            var entrances = plan.interior().doors.stream().filter(Interior.Door::entrance).toList();
            // On failure the message carries the use and a sketch of floor 0.
            assertEquals(1, entrances.size(), use + ":\n" + plan.interior().sketch(0));
            assertEquals(6, entrances.get(0).x());
        }
    }
}
