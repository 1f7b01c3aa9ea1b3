// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;
import javax.xml.namespace.QName;

/** The rows a function or a problem consumes or produces (the {@code consumes}/{@code produces} properties). */
public class GJaxbResourcesManagementArrayTO {

    private List<Resource> resource;

    public List<Resource> getResource() {
        if (resource == null) {
            resource = new ArrayList<>();
        }
        return resource;
    }

    /** One row: its origin type and the matching {@code fromX} element. */
    public static class Resource {

        private GJaxbResourceOriginType type;
        private FromRole fromRole;
        private GJaxbImpactedInstance fromInstance;
        private FromStock fromStock;
        private FromConcept fromConcept;
        private FromProduct fromProduct;

        public GJaxbResourceOriginType getType() {
            return type;
        }

        public void setType(GJaxbResourceOriginType type) {
            this.type = type;
        }

        public FromRole getFromRole() {
            return fromRole;
        }

        public boolean isSetFromRole() {
            return fromRole != null;
        }

        public GJaxbImpactedInstance getFromInstance() {
            return fromInstance;
        }

        public void setFromInstance(GJaxbImpactedInstance fromInstance) {
            this.fromInstance = fromInstance;
        }

        public boolean isSetFromInstance() {
            return fromInstance != null;
        }

        public FromStock getFromStock() {
            return fromStock;
        }

        public boolean isSetFromStock() {
            return fromStock != null;
        }

        public FromConcept getFromConcept() {
            return fromConcept;
        }

        public boolean isSetFromConcept() {
            return fromConcept != null;
        }

        public FromProduct getFromProduct() {
            return fromProduct;
        }

        public boolean isSetFromProduct() {
            return fromProduct != null;
        }

        /** A quantity of the actors playing a role. */
        public static class FromRole {

            private String roleId;
            private GJaxbIndicatorValueType quantity;

            public String getRoleId() {
                return roleId;
            }

            public GJaxbIndicatorValueType getQuantity() {
                return quantity;
            }
        }

        /** A quantity of an item taken from, or put into, a stock. */
        public static class FromStock {

            private Stock stock;
            private StockItem stockItem;
            private GJaxbIndicatorValueType quantity;

            public Stock getStock() {
                return stock;
            }

            public StockItem getStockItem() {
                return stockItem;
            }

            public GJaxbIndicatorValueType getQuantity() {
                return quantity;
            }

            public static class Stock {

                private String stockId;

                public String getStockId() {
                    return stockId;
                }
            }

            /** What the stock holds: a concept type and/or a product. */
            public static class StockItem {

                private QName conceptType;
                private GJaxbProductReference product;

                public QName getConceptType() {
                    return conceptType;
                }

                public GJaxbProductReference getProduct() {
                    return product;
                }
            }
        }

        /** A quantity of instances of a concept. */
        public static class FromConcept {

            private QName conceptType;
            private GJaxbIndicatorValueType quantity;

            public QName getConceptType() {
                return conceptType;
            }

            public GJaxbIndicatorValueType getQuantity() {
                return quantity;
            }
        }

        /** A quantity of a product. */
        public static class FromProduct {

            private GJaxbProductReference product;
            private GJaxbIndicatorValueType quantity;

            public GJaxbProductReference getProduct() {
                return product;
            }

            public GJaxbIndicatorValueType getQuantity() {
                return quantity;
            }
        }
    }
}
