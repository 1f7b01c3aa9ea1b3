package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources;

import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rows a function, a problem or a task consumes or produces (a {@code consumes}/{@code produces} property), with the roles
 * (FROM_ROLE rows) and the resource instances (FROM_INSTANCE rows, then the ones assigned) resolved in the model.
 */
public class ResourcesManagementArray {

    private static final Logger LOG = LoggerFactory.getLogger(ResourcesManagementArray.class);

    private final GJaxbResourcesManagementArrayTO array;
    private final UsecaseModelManager uc;
    private Map<Role, GJaxbIndicatorValueType> roles;
    private List<Resource<?>> resources;

    public ResourcesManagementArray(GJaxbResourcesManagementArrayTO array, UsecaseModelManager uc) {
        this.array = array;
        this.uc = uc;
    }

    /** Parses a {@code consumes}/{@code produces} property value ({"resource":[...]}); null or blank gives an empty array. */
    public static ResourcesManagementArray of(String json, UsecaseModelManager uc) {
        GJaxbResourcesManagementArrayTO array = json == null || json.isBlank() ? new GJaxbResourcesManagementArrayTO()
                : JSONJAXBContext.getInstance().unmarshall("{\"resourcesManagementArrayTO\":" + json + "}", GJaxbResourcesManagementArrayTO.class);
        return new ResourcesManagementArray(array, uc);
    }

    public GJaxbResourcesManagementArrayTO getResourcesArray() {
        return array;
    }

    /** The roles of the FROM_ROLE rows, with their quantity, in row order. */
    public synchronized Map<Role, GJaxbIndicatorValueType> getRoles() {
        if (roles == null) {
            roles = new LinkedHashMap<>();
            for (GJaxbResourcesManagementArrayTO.Resource row : array.getResource()) {
                if (row.isSetFromRole()) {
                    Role role = uc.findInstanceByIdAndType(row.getFromRole().getRoleId(), Role.class);
                    if (role != null) {
                        roles.put(role, row.getFromRole().getQuantity());
                    } else {
                        LOG.warn("no role {} in the model", row.getFromRole().getRoleId());
                    }
                }
            }
        }
        return roles;
    }

    /** The resources of the FROM_INSTANCE rows; mutable, the resources assigned to a task are added to it. */
    public synchronized List<Resource<?>> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
            for (GJaxbResourcesManagementArrayTO.Resource row : array.getResource()) {
                if (row.isSetFromInstance() && row.getFromInstance().getInstance() != null
                        && uc.findNodeInstanceById(row.getFromInstance().getInstance().getId()) instanceof Resource<?> resource) {
                    resources.add(resource);
                }
            }
        }
        return resources;
    }
}
