/*
 * Stand-in for the Atoti Server host's configuration service: it runs the MDX CREATE MEMBER
 * statements of calculated measures against the cube's MDX context, and removes calculated members
 * from it, so that the next read of the cube sees the change.
 */
package com.ixdaro.example;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Adds and removes the calculated members of the example cubes. */
public class ExampleConfigurationService implements IConfigurationService {

    private static final Pattern CREATE_MEMBER =
            Pattern.compile("CREATE MEMBER \\[([^\\]]+)]\\.(\\[Measures]\\.\\[[^\\]]+]) AS (.+?)((?:, [A-Z_]+=\"[^\"]*\")*)");
    private static final Pattern PROPERTY = Pattern.compile(", ([A-Z_]+)=\"([^\"]*)\"");

    private final IActivePivotManager manager;

    public ExampleConfigurationService(IActivePivotManager manager) {
        this.manager = manager;
    }

    private ExampleCube cube(String cubeName) {
        ExampleCube cube = (ExampleCube) manager.getActivePivots().get(cubeName);
        if (cube == null) {
            throw new IxdaRoRuntimeException("No cube " + cubeName);
        }
        return cube;
    }

    @Override
    public void removeCalculatedMember(String cubeName, String memberUniqueName) {
        List<ICalculatedMemberDescription> members = cube(cubeName).getCalculatedMembers();
        for (ICalculatedMemberDescription member : members) {
            if (member.getExpression().contains(memberUniqueName)) {
                throw new ConflictException(member.getUniqueName() + " uses " + memberUniqueName);
            }
        }
        members.removeIf(member -> member.getUniqueName().equals(memberUniqueName));
    }

    @Override
    public void executeMdxDefinitionStatement(String mdx, List<String> owners, List<String> readers) {
        Matcher create = CREATE_MEMBER.matcher(mdx);
        if (!create.matches()) {
            throw new IxdaRoRuntimeException("Not a CREATE MEMBER statement: " + mdx);
        }
        Map<String, String> properties = new LinkedHashMap<>();
        Matcher property = PROPERTY.matcher(create.group(4));
        while (property.find()) {
            properties.put(property.group(1), property.group(2));
        }
        List<ICalculatedMemberDescription> members = cube(create.group(1)).getCalculatedMembers();
        members.removeIf(member -> member.getUniqueName().equals(create.group(2)));
        members.add(new CalculatedMember(create.group(2), create.group(3), properties, owners, readers));
    }

    /** A calculated member, with the roles that own and read it. */
    public record CalculatedMember(String getUniqueName, String getExpression, Map<String, String> getAdditionalProperties,
            List<String> owners, List<String> readers) implements ICalculatedMemberDescription {
    }
}
